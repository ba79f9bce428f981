// Stand-in for the AR/AP module's counterparty types: the entity a bill's "asstacttype" names.
package kd.fi.arapcommon.enums;

public enum AsstactTypeEnum {
    /** A supplier. */
    bd_supplier("bd_supplier");

    private final String value;

    AsstactTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
