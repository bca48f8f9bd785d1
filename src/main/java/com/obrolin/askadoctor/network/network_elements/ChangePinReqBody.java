/*
 * Request body for changing the patient's PIN: the old PIN and the new one.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of ChangePin: the current PIN and the new one.
 */
public class ChangePinReqBody {

    String OldPin;
    String NewPin;

    /**
     * Leaves both PINs null until the setters are called.
     */
    public ChangePinReqBody() {
    }

    /**
     * The old PIN comes first; swapping the arguments would send the PINs the wrong way round.
     */
    public ChangePinReqBody(String oldPin, String newPin) {
        this.OldPin = oldPin;
        this.NewPin = newPin;
    }

    public String getOldPin() {
        return OldPin;
    }

    public void setOldPin(String oldPin) {
        this.OldPin = oldPin;
    }

    public String getNewPin() {
        return NewPin;
    }

    public void setNewPin(String newPin) {
        this.NewPin = newPin;
    }
}
