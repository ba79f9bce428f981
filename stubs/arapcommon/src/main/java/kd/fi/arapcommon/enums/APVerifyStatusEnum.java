// Stand-in for the AR/AP module's verify status of a payable against its stock bills, kept in its "verifystatus".
package kd.fi.arapcommon.enums;

public enum APVerifyStatusEnum {
    /** Nothing verified yet. */
    UNVERIFY("10"),
    /** Part of the amount verified. */
    PARTVERIFY("20"),
    /** The whole amount verified. */
    VERIFIED("30");

    private final String value;

    APVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
