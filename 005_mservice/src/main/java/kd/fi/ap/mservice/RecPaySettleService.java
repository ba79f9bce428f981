/*
 * Keeps the parent's same-sign pairing and changes only the relation code written to the
 * settlement records.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付退款结算：主方为收款单（cas_recbill，如供应商的退款），辅方为付款单（cas_paybill）分录，
 * 同方向的分录相互冲销，双方未结算金额同时减少。结算关系记为 APRECSETTLE，收款单即结算记录的主单据。
 */
public class RecPaySettleService extends PayRecSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APRECSETTLE.getValue();
    }
}
