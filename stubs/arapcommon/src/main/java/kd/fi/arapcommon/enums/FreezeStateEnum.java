// Stand-in for the AR/AP module's freeze states of a bill and of its rows ("freezestate", "e_freezestate"): not frozen, partly frozen, wholly frozen.
package kd.fi.arapcommon.enums;

public enum FreezeStateEnum {
    /** No row is frozen. */
    UNFREEZE("unfreeze"),
    /** Some rows are frozen. */
    PARTFREEZE("partfreeze"),
    /** Every row is frozen. */
    ALLFREEZE("allfreeze");

    private final String value;

    FreezeStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
