/*
 * Asks for one page of message history with a device, holding the target device id and the page
 * number.
 */
package com.obrolin.askadoctor.network.network_elements;

public class MsgHistoryReqBody {
    String TargetDeviceId;
    /**
     * PageNumber is a String, so a numeric page has to be converted before it is stored; page 2,
     * for example, is passed as "2".
     */
    String PageNumber;

    public MsgHistoryReqBody() {}
    public MsgHistoryReqBody(String targetDeviceId, String pageNumber) {
        TargetDeviceId = targetDeviceId;
        PageNumber = pageNumber;
    }

    public String getTargetDeviceId() {
        return TargetDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        TargetDeviceId = targetDeviceId;
    }

    public String getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(String pageNumber) {
        PageNumber = pageNumber;
    }

}
