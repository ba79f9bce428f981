/*
 * Lists core bill types with localized labels; only PO is defined, stored as "PO", and there is no
 * lookup from value to label.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum CoreBillTypeEnum {
    PO(new MultiLangEnumBridge("\u91c7\u8d2d\u8ba2\u5355", "CoreBillTypeEnum_0", "fi-ap-common"), "PO"),
    ;

    private MultiLangEnumBridge bridge;
    private String value;

    CoreBillTypeEnum(MultiLangEnumBridge bridge, String value) {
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
