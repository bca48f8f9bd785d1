/*
 * Carries one invite code string, which is null until setInviteCode runs, since the class has only
 * the default constructor.
 */
package com.obrolin.askadoctor.network.network_elements;

public class InviteCodeReqBody {

    String InviteCode;

    public String getInviteCode() {
        return InviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.InviteCode = inviteCode;
    }

}
