/*
 * Describes one chat message between two device ids: a numeric message type, a JSONObject payload,
 * a long timestamp and two flags for showing the message to the sender and to the recipient. Each
 * accessor reads or writes one field directly, with no checks.
 */
package com.obrolin.askadoctor.network.network_elements;

import org.json.JSONObject;

public class ChatMessage {
    String FromDeviceId;
    String ToDeviceId;
    int MessageType;
    /**
     * getContent returns the stored JSONObject itself rather than a copy, so changes made through
     * the returned object alter this message.
     */
    JSONObject Content;
    long Timestamp;
    /**
     * Both display flags start false on a message built without calling their setters.
     */
    boolean DisplayForSender;
    boolean DisplayForRecipient;

    public String getFromDeviceId() {
        return FromDeviceId;
    }

    public void setFromDeviceId(String fromDeviceId) {
        FromDeviceId = fromDeviceId;
    }

    public String getToDeviceId() {
        return ToDeviceId;
    }

    public void setToDeviceId(String toDeviceId) {
        ToDeviceId = toDeviceId;
    }

    public int getMessageType() {
        return MessageType;
    }

    public void setMessageType(int messageType) {
        MessageType = messageType;
    }

    public JSONObject getContent() {
        return Content;
    }

    public void setContent(JSONObject content) {
        Content = content;
    }

    public long getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(long timestamp) {
        Timestamp = timestamp;
    }

    public boolean isDisplayForSender() {
        return DisplayForSender;
    }

    public void setDisplayForSender(boolean displayForSender) {
        DisplayForSender = displayForSender;
    }

    public boolean isDisplayForRecipient() {
        return DisplayForRecipient;
    }

    public void setDisplayForRecipient(boolean displayForRecipient) {
        DisplayForRecipient = displayForRecipient;
    }
}
