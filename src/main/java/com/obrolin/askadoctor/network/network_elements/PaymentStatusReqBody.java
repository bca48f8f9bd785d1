/*
 * Request body reporting a payment request's id and the code and message the payment gateway
 * returned for it.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of the payment status calls: the payment request and the gateway's answer.
 */
public class PaymentStatusReqBody {

    /**
     * Names the payment request the gateway's code and message below belong to.
     */
    String RequestId;
    /**
     * A String here, while InviteDoctorResponse uses an int code.
     */
    String ResponseCode;
    String ResponseMessage;

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        this.RequestId = requestId;
    }

    public String getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(String responseCode) {
        this.ResponseCode = responseCode;
    }

    public String getResponseMessage() {
        return ResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.ResponseMessage = responseMessage;
    }
}
