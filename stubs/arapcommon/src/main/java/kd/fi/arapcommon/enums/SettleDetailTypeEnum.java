// Stand-in for the AR/AP module's levels of an assigned settlement: whether the amounts given name whole bills or entry rows.
package kd.fi.arapcommon.enums;

public enum SettleDetailTypeEnum {
    /** Each amount is given for a whole bill and is spread over its rows in their order. */
    BYHEAD("byhead");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
