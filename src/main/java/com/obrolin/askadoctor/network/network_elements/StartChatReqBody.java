/*
 * Names the device to chat with; the only constructor takes that id, so new StartChatReqBody()
 * does not compile and callers must pass the id.
 */
package com.obrolin.askadoctor.network.network_elements;

public class StartChatReqBody {

    String ChatWithDeviceId;

    public StartChatReqBody(String chatWithDeviceId) {
        ChatWithDeviceId = chatWithDeviceId;
    }

    public String getChatWithDeviceId() {
        return ChatWithDeviceId;
    }

    public void setChatWithDeviceId(String chatWithDeviceId) {
        ChatWithDeviceId = chatWithDeviceId;
    }
}
