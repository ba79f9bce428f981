// Stand-in for the AR/AP module's settle bill types: the kind of bill on a settle record's main side ("mainbilltype") or row ("entry.billtype").
package kd.fi.arapcommon.enums;

public enum SettleBillTypeEnum {
    /** Payment bill paying payables. */
    APPAY("appay"),
    /** Other payment bill. */
    OTHERPAY("otherpay"),
    /** Paid bill of payables. */
    PAID("paid"),
    /** Liquidation bill. */
    LIQUIDATION("liquidation"),
    /** Purchase payable. */
    PURCHASE("purchase"),
    /** Fee payable. */
    FEE("fee"),
    /** Payable transferred to another supplier. */
    TRANSPAY("transpay"),
    /** Other payable. */
    OTHERAP("otherap"),
    /** Purchase fee payable. */
    PURFEEAP("purfeeap"),
    /** Standard receivable. */
    STANDARD("standard"),
    /** Expense receivable. */
    EXPENSE("expense"),
    /** Other receivable. */
    OTHERAR("otherar"),
    /** Borrowed payable. */
    APBORROW("apborrow"),
    /** Borrowed receivable. */
    ARBORROW("arborrow");

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
