// Stand-in for the AR/AP module's bill operations: the permission item each operation needs.
package kd.fi.arapcommon.enums;

public enum BillOperationEnum {
    /** Saving a bill needs the "add new" permission item. */
    SAVE("47156aff000000ac");

    private final String permItemId;

    BillOperationEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
