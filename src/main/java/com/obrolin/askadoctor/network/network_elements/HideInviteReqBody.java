/*
 * Carries one invite id for a hide-invite call; when built with no arguments, the id stays 0 until
 * setInviteId assigns it.
 */
package com.obrolin.askadoctor.network.network_elements;

public class HideInviteReqBody {
    int InviteId;

    public HideInviteReqBody() {}

    public HideInviteReqBody(int inviteId) {
        InviteId = inviteId;
    }

    public int getInviteId() {
        return InviteId;
    }

    public void setInviteId(int inviteId) {
        InviteId = inviteId;
    }
}
