package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of Invite: the person to invite by name and phone number.
 */
public class InviteDoctor extends Doctor {

    int InviteType;

    public InviteDoctor() {
    }

    public InviteDoctor(String phoneNumber, String name, int inviteType) {
        super(name, phoneNumber);
        this.InviteType = inviteType;
    }

    public int getInviteType() {
        return InviteType;
    }

    public void setInviteType(int inviteType) {
        this.InviteType = inviteType;
    }
}
