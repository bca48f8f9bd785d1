package com.obrolin.askadoctor.network.network_elements;

/**
 * One entry of a dropdown set, such as a report type of set 68.
 */
public class DropdownSetItem {

    long DropdownId;
    long Value;
    String Name;

    public long getDropdownId() {
        return DropdownId;
    }

    public void setDropdownId(long dropdownId) {
        this.DropdownId = dropdownId;
    }

    public long getValue() {
        return Value;
    }

    public void setValue(long value) {
        this.Value = value;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }
}
