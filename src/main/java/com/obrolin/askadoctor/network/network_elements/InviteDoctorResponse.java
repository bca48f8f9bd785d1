/*
 * Holds the service's result for one invite: its id, a response code and a message.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Answer to an invite. ResponseCode 0 means the invite was made.
 */
public class InviteDoctorResponse {

    /**
     * Stays 0 when the answer carries no id.
     */
    int InviteId;
    /**
     * An int here, unlike the String ResponseCode of PaymentStatusReqBody.
     */
    int ResponseCode;
    String ResponseMessage;

    public int getInviteId() {
        return InviteId;
    }

    public void setInviteId(int inviteId) {
        this.InviteId = inviteId;
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.ResponseCode = responseCode;
    }

    public String getResponseMessage() {
        return ResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.ResponseMessage = responseMessage;
    }
}
