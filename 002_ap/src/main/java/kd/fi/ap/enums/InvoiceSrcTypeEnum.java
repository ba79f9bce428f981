/*
 * Lists seven invoice source types, stored as the codes "1" to "7" with no gaps, each with a
 * localized label. getName() loads the label on every call, and getName(String) maps a stored code
 * back to its label.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum InvoiceSrcTypeEnum {
    INVOICECOLLECT(new MultiLangEnumBridge("\u53d1\u7968\u91c7\u96c6", "InvoiceSrcTypeEnum_0", "fi-ap-common"), "1"),
    BYINVOICE(new MultiLangEnumBridge("\u53d1\u7968\u4e0b\u63a8", "InvoiceSrcTypeEnum_1", "fi-ap-common"), "2"),
    ASSIGNINVOICE(new MultiLangEnumBridge("\u5e94\u4ed8\u6307\u5b9a\u53d1\u7968", "InvoiceSrcTypeEnum_2", "fi-ap-common"), "3"),
    ASSIGNFINAPBILL(new MultiLangEnumBridge("\u53d1\u7968\u6307\u5b9a\u5e94\u4ed8", "InvoiceSrcTypeEnum_3", "fi-ap-common"), "4"),
    INVOICEMATCH(new MultiLangEnumBridge("\u53d1\u7968\u5339\u914d", "InvoiceSrcTypeEnum_4", "fi-ap-common"), "5"),
    COORDINATEINVOICE(new MultiLangEnumBridge("\u534f\u540c\u6536\u7968", "InvoiceSrcTypeEnum_5", "fi-ap-common"),"6"),
    SUPPLIERCOORDINATE(new MultiLangEnumBridge("\u4f9b\u5e94\u5546\u534f\u540c", "InvoiceSrcTypeEnum_5", "fi-ap-common"),"7");

    private MultiLangEnumBridge bridge;
    private String value;

    InvoiceSrcTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Returns the label of the first constant, in declaration order, whose code equals value.
     * Null, "0", "8" or a padded code such as " 1" give null; e.g. "5" gives INVOICEMATCH's label.
     */
    public static String getName(String value) {
        String name = null;
        for (InvoiceSrcTypeEnum status : InvoiceSrcTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
