/*
 * Lists four statuses, each pairing a localized label from MultiLangEnumBridge with a stored
 * string value that here equals the constant's name. getName() loads the label again on every
 * call, and the static getName(String) maps a stored value back to its label.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum ApplypaystatusEnum {
    Norequired(new MultiLangEnumBridge("\u65e0\u9700\u4ed8\u6b3e", "ApplypaystatusEnum_0", "fi-ap-common"), "Norequired"),
    Alreadypay(new MultiLangEnumBridge("\u5df2\u4ed8\u6b3e", "ApplypaystatusEnum_1", "fi-ap-common"), "Alreadypay"),
    Unpaid(new MultiLangEnumBridge("\u672a\u4ed8\u6b3e", "ApplypaystatusEnum_2", "fi-ap-common"), "Unpaid"),
    Inpayment(new MultiLangEnumBridge("\u90e8\u5206\u4ed8\u6b3e", "ApplypaystatusEnum_3", "fi-ap-common"), "Inpayment");

    private MultiLangEnumBridge bridge;
    private String value;

    ApplypaystatusEnum(MultiLangEnumBridge bridge, String value) {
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
     * Scans values() in declaration order; when no value equals the argument, including a null
     * argument, it returns null. E.g. "Unpaid" gives the third constant's label and "unpaid" gives
     * null, because the match is case-sensitive.
     */
    public static String getName(String value) {
        String name = null;
        for (ApplypaystatusEnum type : ApplypaystatusEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
