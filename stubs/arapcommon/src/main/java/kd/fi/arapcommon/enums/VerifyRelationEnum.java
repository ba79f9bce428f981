// Stand-in for the AR/AP module's verification relations: which kinds of bills a (quantity) verification pairs, kept in a verify record's "verifyrelation".
package kd.fi.arapcommon.enums;

public enum VerifyRelationEnum {
    /** Purchase inbound bills against payables. */
    APPURIN("appurin"),
    /** Purchase return (negative inbound) bills against negative payables. */
    APPURRETURN("appurreturn"),
    /** Purchase receipt bills against payables. */
    APPURRECED("appurreced"),
    /** Positive against negative purchase inbound bills. */
    PURSELF("purself"),
    /** Positive against negative payables. */
    APFINSELF("apfinself"),
    /** Outsourcing inbound bills against payables. */
    APOMIN("apomin"),
    /** Outsourcing returns (negative inbound) against negative payables. */
    APOMINRETURN("apominreturn"),
    /** Positive against negative outsourcing inbound bills. */
    OMINSELF("ominself");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
