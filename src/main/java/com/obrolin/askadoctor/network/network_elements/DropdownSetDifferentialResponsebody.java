/*
 * Pairs a String key with a list of DropdownSetItem values; setValue stores the given list itself,
 * so later changes to that list show through getValue.
 */
package com.obrolin.askadoctor.network.network_elements;

import java.util.List;

public class DropdownSetDifferentialResponsebody {
    String Key;
    List<DropdownSetItem> Value;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public List<DropdownSetItem> getValue() {
        return Value;
    }

    public void setValue(List<DropdownSetItem> value) {
        Value = value;
    }
}
