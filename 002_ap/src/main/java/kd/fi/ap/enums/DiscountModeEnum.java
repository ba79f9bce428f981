/*
 * Lists four discount modes whose stored value equals the constant's name, each with a localized
 * label. NULL is an ordinary constant with the value "NULL" and is not the same as Java null.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum DiscountModeEnum {
    PERCENT(new MultiLangEnumBridge("\u6298\u6263\u6bd4\u7387", "DiscountModeEnum_0", "fi-ap-common"), "PERCENT"),
    PERUNIT(new MultiLangEnumBridge("\u5355\u4f4d\u6298\u6263\u989d", "DiscountModeEnum_1", "fi-ap-common"), "PERUNIT"),
    NULL(new MultiLangEnumBridge("\u7a7a", "DiscountModeEnum_2", "fi-ap-common"), "NULL"),
    TOTAL(new MultiLangEnumBridge("\u603b\u6298\u6263\u989d", "DiscountModeEnum_3", "fi-ap-common"), "TOTAL"),
    ;

    private MultiLangEnumBridge bridge;
    private String value;

    DiscountModeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Returns null for null or unknown input, so getName(null) gives null while getName("NULL")
     * gives the NULL constant's label; the match is case-sensitive.
     */
    public static String getName(String value) {
        String name = null;
        for (DiscountModeEnum type : DiscountModeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
