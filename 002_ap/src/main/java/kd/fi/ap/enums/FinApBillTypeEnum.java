/*
 * Lists four payable bill types, each with a localized label and a lower-case stored value such as
 * "purap". This enum has no lookup from value to label, so code must compare getValue() itself.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum FinApBillTypeEnum {
    PURCHASE(new MultiLangEnumBridge("\u91c7\u8d2d\u6807\u51c6\u5e94\u4ed8", "FinApBillTypeEnum_0", "fi-ap-common"), "purap"),
    FEE(new MultiLangEnumBridge("\u91c7\u8d2d\u8d39\u7528\u5e94\u4ed8", "FinApBillTypeEnum_1", "fi-ap-common"), "feeap"),
    OTHER(new MultiLangEnumBridge("\u5176\u4ed6\u5e94\u4ed8", "FinApBillTypeEnum_2", "fi-ap-common"), "otherap"),
    TRANSPAY(new MultiLangEnumBridge("\u5e94\u4ed8\u8f6c\u4ed8", "FinApBillTypeEnum_3", "fi-ap-common"), "transpay"),
    ;

    private MultiLangEnumBridge bridge;
    private String value;

    FinApBillTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
