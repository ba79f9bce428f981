/*
 * Source bill types, each pairing a multilingual name bridge with an entity key such as
 * "ap_invoice". getName calls the bridge's loadKDString every time and returns that text, so
 * nothing localized is cached in the enum. getValue returns the fixed key set in the constructor.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

@SuppressWarnings("all")
public enum SourceBillTypeEnum {
	
	/**
	 * 发票
	 */
    INVOICE(new MultiLangEnumBridge("发票", "SourceBillTypeEnum_0", "fi-ap-common"), "ap_invoice"),
    
    /**
     * 财务应付单
     */
    FINAPBILL(new MultiLangEnumBridge(",财务应付单", "SourceBillTypeEnum_1", "fi-ap-common"), "ap_finapbill"),
    
    /**
     * 财务应收单
     */
    FINARBILL(new MultiLangEnumBridge("财务应收单", "SourceBillTypeEnum_2", "fi-ap-common"), "ar_finarbill"),


	/**
	 * 采购入库单
	 */
	PURINBILL(new MultiLangEnumBridge("采购入库单", "SourceBillTypeEnum_3", "fi-ap-common"), "im_purinbill"),


	/**
	 * 采购退库单
	 */
	IMPURRETURNBILL(new MultiLangEnumBridge("采购退库单", "SourceBillTypeEnum_4", "fi-ap-common"), "im_purreturnbill"),


	/**
	 * 采购订单
	 */
	PURORDERBILL(new MultiLangEnumBridge("采购订单", "SourceBillTypeEnum_5", "fi-ap-common"), "pm_purorderbill");


    /**
     * Set once per constant in the constructor and never changed, so each constant always maps to
     * the same name bridge and key.
     */
    private MultiLangEnumBridge bridge;
    private String value;

    private SourceBillTypeEnum(MultiLangEnumBridge  bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The text comes from the bridge at call time; only the resource key and project passed to the
     * bridge stay fixed.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
