/*
 * Request body carrying only the new PIN.
 */
package com.obrolin.askadoctor.network.network_elements;

/**
 * Body of SetPin.
 */
public class SetPin {

    /**
     * Stays null until setPin is called.
     */
    String Pin;

    public String getPin() {
        return Pin;
    }

    public void setPin(String pin) {
        this.Pin = pin;
    }
}
