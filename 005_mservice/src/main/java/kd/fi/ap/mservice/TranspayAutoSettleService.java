package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 转付自动结算：转付生成的应付单（istanspay）按其金额结算源财务应付单（PAYTRANS）。
 * The transfer bill itself stays open, to be paid to its new payee.
 */
public class TranspayAutoSettleService extends AbstractSrcBillAutoSettleService {

    @Override
    protected String getSettleRelation() {
        // PAYTRANS is served by FinApSrcSettleService through SettleServiceFactory, like
        // retention.
        return SettleRelationEnum.PAYTRANS.getValue();
    }

    @Override
    protected String getFlagField() {
        return "istanspay";
    }
}
