// Stand-in for the AR/AP module's names of its open services.
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {
    /** Pushing bills to financial payables. */
    PUSHFINAP("pushfinap"),
    /** Settling payables against payment or payable refund bills. */
    APPAYSETTLE("appaysettle");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
