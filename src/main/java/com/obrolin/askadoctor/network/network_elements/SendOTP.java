package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of OtpVerify: the mobile number and the OTP sent to it.
 */
public class SendOTP {

    String mobile_number;
    String otp;

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
