// Stand-in for the AR/AP module's settlement types: how a settlement was started, kept in a settle record's "settletype".
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    /** Started by the system, for example on audit or by an open service. */
    AUTO("auto"),
    /** Started by a user on the manual settlement screen. */
    MANUAL("manual");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
