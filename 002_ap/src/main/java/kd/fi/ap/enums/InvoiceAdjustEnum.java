/*
 * Lists three adjustment modes, stored as "1", "2" and "3", each with a localized label.
 * ROLLBACKTHENADJUST has its own code "3" rather than being made from the other two. No lookup
 * from value to label is defined.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum InvoiceAdjustEnum {
    ROLLBACK(new MultiLangEnumBridge("\u5dee\u989d\u56de\u6eda", "InvoiceAdjustEnum_0", "fi-ap-common"), "1"),
    ADJUST(new MultiLangEnumBridge("\u53d1\u7968\u8c03\u5dee", "InvoiceAdjustEnum_1", "fi-ap-common"), "2"),
    ROLLBACKTHENADJUST(new MultiLangEnumBridge("\u5148\u5dee\u989d\u56de\u6eda\u5728\u6b63\u5411\u8c03\u5dee", "InvoiceAdjustEnum_2", "fi-ap-common"), "3"),
    ;

    private MultiLangEnumBridge bridge;
    private String value;

    InvoiceAdjustEnum(MultiLangEnumBridge bridge, String value) {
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
