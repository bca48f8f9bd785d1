/*
 * Sign-up body for a patient.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * A patient as sent at sign-up. Unset fields are empty.
 */
public class User {

    /**
     * These start as "" rather than null, so a body with only the mobile number set still carries
     * every other field as an empty string.
     */
    String first_name = "";
    String last_name = "";
    String gender = "";
    String city = "";
    /**
     * The only field with no default; it stays null until setMobile_number is called.
     */
    String mobile_number;
    String email = "";
    /**
     * Starts as "", like the other optional fields.
     */
    String gcm_id = "";

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGcm_id() {
        return gcm_id;
    }

    public void setGcm_id(String gcm_id) {
        // Passing null here replaces the "" default with null.
        this.gcm_id = gcm_id;
    }
}
