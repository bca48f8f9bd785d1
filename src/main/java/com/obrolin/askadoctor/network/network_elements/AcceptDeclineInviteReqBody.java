/*
 * Carries a single invite id for an accept-or-decline call; the no-argument constructor leaves the
 * id at 0 until setInviteId assigns it.
 */
package com.obrolin.askadoctor.network.network_elements;

public class AcceptDeclineInviteReqBody {
    int InviteId;

    public AcceptDeclineInviteReqBody() {}

    public AcceptDeclineInviteReqBody(int inviteId) {
        InviteId = inviteId;
    }

    public int getInviteId() {
        return InviteId;
    }

    public void setInviteId(int inviteId) {
        InviteId = inviteId;
    }
}
