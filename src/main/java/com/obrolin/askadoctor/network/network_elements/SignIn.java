/*
 * Request body carrying only the mobile number to sign in with.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Sign-in by mobile number.
 */
public class SignIn {

    /**
     * Snake_case, like the other mobile_number fields.
     */
    String mobile_number;

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }
}
