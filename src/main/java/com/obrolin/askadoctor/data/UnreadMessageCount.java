/*
 * Mutable pair of a device id and its unread count.
 */
package com.obrolin.askadoctor.data;

public class UnreadMessageCount {

    public int unreadCount;
    public String deviceId;
}
