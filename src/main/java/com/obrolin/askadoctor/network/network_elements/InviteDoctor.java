package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of Invite: the person to invite by name and phone number.
 */
public class InviteDoctor {

    String Name;
    String PhoneNumber;
    int InviteType;

    public InviteDoctor() {
    }

    public InviteDoctor(String phoneNumber, String name, int inviteType) {
        this.PhoneNumber = phoneNumber;
        this.Name = name;
        this.InviteType = inviteType;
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

    public int getInviteType() {
        return InviteType;
    }

    public void setInviteType(int inviteType) {
        this.InviteType = inviteType;
    }
}
