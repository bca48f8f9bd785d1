/*
 * Request body carrying only the mobile number an OTP is sent to.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of OtpRequest.
 */
public class OTPRequestBody {

    /**
     * Snake_case, like the other mobile_number fields, unlike the capitalized fields of the other
     * bodies.
     */
    String mobile_number;

    public OTPRequestBody() {
    }

    public OTPRequestBody(String mobileNumber) {
        this.mobile_number = mobileNumber;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }
}
