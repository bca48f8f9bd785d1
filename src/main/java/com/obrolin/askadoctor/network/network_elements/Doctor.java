package com.obrolin.askadoctor.network.network_elements;

/**
 * A doctor or an invited person, known by name and phone number.
 */
public class Doctor {

    String Name;
    String PhoneNumber;

    public Doctor() {
    }

    public Doctor(String name, String phoneNumber) {
        this.Name = name;
        this.PhoneNumber = phoneNumber;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.PhoneNumber = phoneNumber;
    }
}
