// Stand-in for the AR/AP module's discount mode of an entry row: the value stored in "discountmode".
package kd.fi.arapcommon.enums;

public enum DiscountModeEnum {
    /** The discount rate is a percentage of the price. */
    PERCENT("PERCENT"),
    /** The discount rate is an amount taken off each unit. */
    PERUNIT("PERUNIT"),
    /** No discount. */
    NULL("NULL"),
    /** The discount is one amount for the whole row. */
    TOTAL("TOTAL");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
