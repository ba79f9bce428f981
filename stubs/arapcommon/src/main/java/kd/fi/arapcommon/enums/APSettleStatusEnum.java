// Stand-in for the AR/AP module's settle status of a payable, kept in its "settlestatus".
package kd.fi.arapcommon.enums;

public enum APSettleStatusEnum {
    /** Nothing settled yet. */
    UNSETTLE("unsettle"),
    /** Part of the amount settled. */
    PARTSETTLE("partsettle"),
    /** The whole amount settled. */
    SETTLED("settled");

    private final String value;

    APSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
