// Stand-in for the AR/AP module's invoice types: the value kept in a bill's "invoicetype", the invoice type number (the invoice cloud's type code) it matches and its name.
package kd.fi.arapcommon.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The numbers follow the invoice cloud's type codes as the project lists them in PZInvTypeEnum
 * ("2" electronic special invoice, "4" special paper invoice, "11" other); the overseas-sales
 * invoice, which the cloud list does not carry, is given the next free code, "21".
 */
public enum InvoiceType {
    SE("SE", "2"),
    SP("SP", "4"),
    OTHER("OTHER", "11"),
    OVERSEAS("OVERSEAS", "21");

    private final String value;
    private final String typeNo;

    InvoiceType(String value, String typeNo) {
        this.value = value;
        this.typeNo = typeNo;
    }

    public String getValue() {
        return value;
    }

    /** The number of the type with the given value; null when no type has it. */
    public static String getTypeNo(String value) {
        for (InvoiceType type : values()) {
            if (type.value.equals(value)) {
                return type.typeNo;
            }
        }
        return null;
    }

    /** The value of the type with the given number; null when no type has it. */
    public static String getValue(String typeNo) {
        for (InvoiceType type : values()) {
            if (type.typeNo.equals(typeNo)) {
                return type.value;
            }
        }
        return null;
    }

    /** The name of the type as a user reads it. */
    public String getName() {
        switch (this) {
            case SE:
                return ResManager.loadKDString("增值税电子专用发票", "InvoiceType_0", "fi-arapcommon");
            case SP:
                return ResManager.loadKDString("增值税专用发票", "InvoiceType_1", "fi-arapcommon");
            case OVERSEAS:
                return ResManager.loadKDString("境外销售发票", "InvoiceType_2", "fi-arapcommon");
            default:
                return ResManager.loadKDString("其他发票", "InvoiceType_3", "fi-arapcommon");
        }
    }
}
