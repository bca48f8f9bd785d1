/*
 * Holds the data the service returns for one GP chat doctor: device id, name, photo URL and
 * consultation fee.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * A doctor who answers GP chat questions, with the fee for one consultation.
 */
public class GPChatDoctorResponseBody {

    /**
     * The doctor's device id, a String like the chat device id that MDApplication keeps.
     */
    String DeviceId;
    String Name;
    String ProfileImageUrl;
    /**
     * A long that stays 0 when the service sends no fee.
     */
    long ConsultFee;

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.DeviceId = deviceId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getProfileImageUrl() {
        return ProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.ProfileImageUrl = profileImageUrl;
    }

    public long getConsultFee() {
        return ConsultFee;
    }

    public void setConsultFee(long consultFee) {
        this.ConsultFee = consultFee;
    }
}
