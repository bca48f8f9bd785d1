/*
 * Carries the target device id for an invite; with only a one-argument constructor declared, Java
 * gives the class no no-argument constructor, so the id must be passed at creation, though null is
 * accepted.
 */
package com.obrolin.askadoctor.network.network_elements;

public class InviteDocUsingDeviceIdReqBody {
    String TargetDeviceId;

    public InviteDocUsingDeviceIdReqBody(String targetDeviceId) {
        TargetDeviceId = targetDeviceId;
    }

    public String getTargetDeviceId() {
        return TargetDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        TargetDeviceId = targetDeviceId;
    }
}
