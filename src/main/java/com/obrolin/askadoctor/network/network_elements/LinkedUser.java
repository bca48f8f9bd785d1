/*
 * Groups a user's connections with the pending invites sent by that user and the pending invites
 * sent to that user, as three lists.
 */
package com.obrolin.askadoctor.network.network_elements;

import java.util.ArrayList;
import java.util.List;

public class LinkedUser {

    /**
     * Each list starts as an empty ArrayList, so getters return a usable list unless a setter
     * stores null; setters keep the caller's list and getters return it live, so edits on either
     * side change this object.
     */
    List<ConnectedUser> Connections = new ArrayList<>();
    List<PendingInvite> PendingInvitesFromMe = new ArrayList<>();
    List<PendingInvite> PendingInvitesForMe = new ArrayList<>();

    public List<ConnectedUser> getConnections() {
        return Connections;
    }

    public void setConnections(List<ConnectedUser> connections) {
        this.Connections = connections;
    }

    public List<PendingInvite> getPendingInvitesFromMe() {
        return PendingInvitesFromMe;
    }

    public void setPendingInvitesFromMe(List<PendingInvite> pendingInvitesFromMe) {
        this.PendingInvitesFromMe = pendingInvitesFromMe;
    }

    public List<PendingInvite> getPendingInvitesForMe() {
        return PendingInvitesForMe;
    }

    public void setPendingInvitesForMe(List<PendingInvite> pendingInvitesForMe) {
        this.PendingInvitesForMe = pendingInvitesForMe;
    }
}
