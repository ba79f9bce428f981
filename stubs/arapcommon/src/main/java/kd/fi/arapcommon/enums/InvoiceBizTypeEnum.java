// Stand-in for the AR/AP module's preset invoice business types: the fixed ids of the preset records, named by their numbers.
package kd.fi.arapcommon.enums;

public enum InvoiceBizTypeEnum {
    SP00002_S(730000000000000002L),
    SP00004_S(730000000000000004L);

    private final long value;

    InvoiceBizTypeEnum(long value) {
        this.value = value;
    }

    /** The id of the preset record. */
    public long getValue() {
        return value;
    }
}
