/*
 * Lists three bill statuses, stored as the letters "A", "B" and "C", each shown through a
 * localized label that getName() loads on every call.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum BillStatusEnum {
    SAVE(new MultiLangEnumBridge("\u6682\u5b58", "BillStatusEnum_0", "fi-ap-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("\u5df2\u63d0\u4ea4", "BillStatusEnum_1", "fi-ap-common"), "B"),
    AUDIT(new MultiLangEnumBridge("\u5df2\u5ba1\u6838", "BillStatusEnum_2", "fi-ap-common"), "C"),
    ;

    private MultiLangEnumBridge bridge;
    private String value;

    BillStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the label of the constant whose letter equals value, or null when none does; e.g.
     * "B" gives SUBMIT's label, while "D", "b" and null all give null.
     */
    public static String getName(String value) {
        String name = null;
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
