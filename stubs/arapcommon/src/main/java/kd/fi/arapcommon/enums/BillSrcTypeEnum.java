// Stand-in for the AR/AP module's bill sources: how a bill came into being, kept in its "billsrctype".
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    /** Entered by hand on the bill screen. */
    MANUAL("manual"),
    /** Made by the system from a source bill, for example by a push or a coordination. */
    AUTO("auto"),
    /** Brought in by the import of bill cards. */
    IMPORT("import"),
    /** Brought in as opening bills by the import of initial balances. */
    GLIMPT("glimpt");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
