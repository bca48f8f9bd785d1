/*
 * Holds one named analytics property: a value plus two integer codes, one telling which Java type
 * the value holds and one telling how it is to be recorded (profile set, profile increment, super
 * or plain). The public constants give the allowed codes. The constructor and setters store
 * whatever ints they are given without checking them against those constants.
 */
package com.obrolin.askadoctor.analytics;

public class MixpanelProperty {

    public static final int DATATYPE_BOOLEAN = 1;
    public static final int DATATYPE_STRING = 2;
    public static final int DATATYPE_INTEGER = 3;
    public static final int DATATYPE_DOUBLE = 4;
    public static final int PROPERTY_TYPE_PROFILE_NORMAL= 1;
    public static final int PROPERTY_TYPE_PROFILE_INCREMENTAL= 2;
    public static final int PROPERTY_TYPE_SUPER= 3;
    public static final int PROPERTY_TYPE_NORMAL = 4;
    private String name;
    /**
     * Stored as Object, and nothing here checks it against datatypeOfValue, so a Double paired
     * with code 2 is accepted; callers must keep the two consistent.
     */
    private Object value;
    private int datatypeOfValue;    //Boolean=1, String=2, Integer=3, Double=4
    private int propertyType;   //People=1, Incremental=2, Super=3, Normal=4

    public MixpanelProperty(String name, Object value, int datatypeOfValue, int propertyType) {
        this.name = name;
        this.value = value;
        this.datatypeOfValue = datatypeOfValue;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getDatatypeOfValue() {
        return datatypeOfValue;
    }

    public void setDatatypeOfValue(int datatypeOfValue) {
        this.datatypeOfValue = datatypeOfValue;
    }

    public int getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(int propertyType) {
        this.propertyType = propertyType;
    }
}
