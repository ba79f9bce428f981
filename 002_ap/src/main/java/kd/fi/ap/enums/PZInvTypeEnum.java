/*
 * Lists invoice types, each with a localized label and a numeric string code, and maps a code back
 * to its label through getName(String). The codes run from "1" to "20" except "6", and the
 * constants are declared in code order. Labels are loaded on every call through
 * MultiLangEnumBridge.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum PZInvTypeEnum {
    /**
     * These first five constants use resource keys ending _14 to _18, while the later ones use _0
     * to _13, so a key's suffix does not follow its code.
     */
    COMMON_E(new MultiLangEnumBridge("\u666e\u901a\u7535\u5b50\u53d1\u7968", "PZInvTypeEnum_14", "fi-ap-common"), "1"),
    SPECIAL_E(new MultiLangEnumBridge("\u7535\u5b50\u53d1\u7968\u4e13\u7968", "PZInvTypeEnum_15", "fi-ap-common"), "2"),
    COMMON_P(new MultiLangEnumBridge("\u666e\u901a\u7eb8\u8d28\u53d1\u7968", "PZInvTypeEnum_16", "fi-ap-common"), "3"),
    SPECIAL_P(new MultiLangEnumBridge("\u4e13\u7528\u7eb8\u8d28\u53d1\u7968", "PZInvTypeEnum_17", "fi-ap-common"), "4"),
    COMMON_ROLL(new MultiLangEnumBridge("\u666e\u901a\u7eb8\u8d28\u5377\u7968", "PZInvTypeEnum_18", "fi-ap-common"), "5"),

    /**
     * No constant has code "6", so getName("6") returns null.
     */
    COMMON(new MultiLangEnumBridge("\u901a\u7528\u673a\u6253", "PZInvTypeEnum_0", "fi-ap-common"), "7"),
    TAXI(new MultiLangEnumBridge("\u7684\u58eb\u7968", "PZInvTypeEnum_1", "fi-ap-common"), "8"),
    TRAIN(new MultiLangEnumBridge("\u706b\u8f66\u7968", "PZInvTypeEnum_2", "fi-ap-common"), "9"),
    AIRPLAIN(new MultiLangEnumBridge("\u98de\u673a\u7968", "PZInvTypeEnum_3", "fi-ap-common"), "10"),
    OTHER(new MultiLangEnumBridge("\u5176\u4ed6", "PZInvTypeEnum_4", "fi-ap-common"), "11"),
    VEHICLE(new MultiLangEnumBridge("\u673a\u52a8\u8f66", "PZInvTypeEnum_5", "fi-ap-common"), "12"),
    SECOND_HAND(new MultiLangEnumBridge("\u4e8c\u624b\u8f66", "PZInvTypeEnum_6", "fi-ap-common"), "13"),
    QUOTA(new MultiLangEnumBridge("\u5b9a\u989d\u53d1\u7968", "PZInvTypeEnum_7", "fi-ap-common"), "14"),
    TOLL(new MultiLangEnumBridge("\u901a\u884c\u8d39", "PZInvTypeEnum_8", "fi-ap-common"), "15"),
    BUSTICKET(new MultiLangEnumBridge("\u5ba2\u8fd0\u53d1\u7968", "PZInvTypeEnum_9", "fi-ap-common"), "16"),
    ROADTOLL(new MultiLangEnumBridge("\u8fc7\u8def\u8fc7\u6865\u8d39", "PZInvTypeEnum_10", "fi-ap-common"), "17"),
    VESSELTAX(new MultiLangEnumBridge("\u8f66\u8239\u7a0e\u53d1\u7968\uff08\u4e13\u7968\uff09", "PZInvTypeEnum_11", "fi-ap-common"), "18"),
    PROOF(new MultiLangEnumBridge("\u5b8c\u7a0e\u8bc1\u660e", "PZInvTypeEnum_12", "fi-ap-common"), "19"),
    BOAT(new MultiLangEnumBridge("\u8f6e\u8239\u7968", "PZInvTypeEnum_13", "fi-ap-common"), "20"),
    ;

    /**
     * value is the code that getName(String) compares against, as a string, so "07" is not the
     * same as "7".
     */
    private MultiLangEnumBridge bridge;
    private String value;

    PZInvTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Compares codes as strings in declaration order and stops at the first match. E.g. "10" gives
     * AIRPLAIN's label; "6", null, " 7" or any code above "20" give null.
     */
    public static String getName(String value) {
        String name = null;
        for (PZInvTypeEnum status : PZInvTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
