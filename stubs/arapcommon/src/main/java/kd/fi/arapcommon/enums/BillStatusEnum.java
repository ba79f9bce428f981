// Stand-in for the AR/AP module's bill status: the one-letter value stored in "billstatus".
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
