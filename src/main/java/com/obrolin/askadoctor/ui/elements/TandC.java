/*
 * Mutable pair of strings, a number label and its text, set by the constructor and read or
 * replaced through getters and setters.
 */
package com.obrolin.askadoctor.ui.elements;

public class TandC {

  String number;
  String tnc ;

    public TandC(String number, String tnc) {
        this.number = number;
        this.tnc = tnc;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTnc() {
        return tnc;
    }

    public void setTnc(String tnc) {
        this.tnc = tnc;
    }
}
