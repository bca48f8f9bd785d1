/*
 * Holds the values returned by a login: a pin, a device id, two auth keys, a verified flag, and
 * private and public channel names. Field declarations sit between the accessors, but each field
 * has one getter and one setter that pass values straight through.
 */
package com.obrolin.askadoctor.network.network_elements;

public class LoginResponse {

    String Pin;
    String device_id;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getAuth_key() {
        return auth_key;
    }

    public void setAuth_key(String auth_key) {
        this.auth_key = auth_key;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * verified starts false, so a response where it was never set reads as unverified.
     */
    String auth_key;
    boolean verified;

    public String getAuth_key_for_msg() {
        return auth_key_for_msg;
    }

    public void setAuth_key_for_msg(String auth_key_for_msg) {
        this.auth_key_for_msg = auth_key_for_msg;
    }

    /**
     * auth_key_for_msg is a separate value from auth_key, and nothing in this class copies one
     * into the other.
     */
    String auth_key_for_msg;

    public String getPrivateChannel() {
        return PrivateChannel;
    }

    public void setPrivateChannel(String privateChannel) {
        PrivateChannel = privateChannel;
    }

    String PrivateChannel;

    public String getPublicChannel() {
        return PublicChannel;
    }

    public void setPublicChannel(String publicChannel) {
        PublicChannel = publicChannel;
    }

    String PublicChannel;

    public String getPin() {
        return Pin;
    }

    public void setPin(String pin) {
        this.Pin = pin;
    }
}
