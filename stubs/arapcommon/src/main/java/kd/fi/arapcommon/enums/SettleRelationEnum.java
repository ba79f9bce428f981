// Stand-in for the AR/AP module's settlement relations: which kinds of bills a settlement pairs, kept in a settle record's "settlerelation".
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    /** Payable bills against payment bills. */
    APPAYSETTLE("appaysettle"),
    /** Receivable bills against payment bills. */
    ARPAYSETTLE("arpaysettle"),
    /** Payable bills against receivable bills. */
    APARSETTLE("aparsettle"),
    /** Receipt bills against payment bills. */
    APRECSETTLE("aprecsettle"),
    /** Payable bills against liquidation bills. */
    APLIQUIDATIONSETTLE("apliquidationsettle"),
    /** Positive against negative payable bills. */
    APSELF("apself"),
    /** Positive against negative payment bills. */
    PAYSELF("payself"),
    /** Payment bills against receipt bills. */
    PAYRECSETTLE("payrecsettle"),
    /** Payable bills written off against each other. */
    APWRITEOFF("apwriteoff"),
    /** Payable bills against the bills they were transferred to. */
    PAYTRANS("paytrans"),
    /** Payable bills against their premium bills. */
    PREMSETTLE("premsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
