/*
 * A pending invite: the name and phone number come from Doctor, and this class adds id, type,
 * status and photo path.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * An invite that is not yet accepted, from the patient or for the patient.
 */
public class PendingInvite extends Doctor {

    /**
     * Id, InviteType and Status are ints and stay 0 when the service leaves them out.
     */
    int Id;
    int InviteType;
    int Status;
    /**
     * A path, while other types carry a ProfileImageUrl.
     */
    String ProfileImagePath;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public int getInviteType() {
        return InviteType;
    }

    public void setInviteType(int inviteType) {
        this.InviteType = inviteType;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public String getProfileImagePath() {
        return ProfileImagePath;
    }

    public void setProfileImagePath(String profileImagePath) {
        this.ProfileImagePath = profileImagePath;
    }
}
