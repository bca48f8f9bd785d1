/*
 * Answer to sign-up carrying only the new device id.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Answer to PatientSignup.
 */
public class SignupResponse {

    /**
     * Null until the answer fills it in.
     */
    String device_id;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
