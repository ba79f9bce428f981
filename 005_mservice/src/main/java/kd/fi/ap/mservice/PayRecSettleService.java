/*
 * Supplies only the relation code and a sign rule; the inherited entry flow does the pairing and
 * write-back. RecPaySettleService reuses this rule under another relation code.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 付款单与收款单结算：主方为付款单（及同组的其他付款类单据），辅方为收款单（及同组的其他收款类单据）。
 * 同方向的付款分录与收款分录相互冲销，如采购退款付款单与销售退款收款单，双方未结算金额同时减少。
 * 结算关系记为 PAYRECSETTLE，主方付款单即结算记录的主单据。
 */
public class PayRecSettleService extends AbstractEntrySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYRECSETTLE.getValue();
    }

    /**
     * 付款与收款只在未结算金额方向相同时结算：蓝字对蓝字，红字对红字
     */
    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        return mainRow.openAmt.signum() == asstRow.openAmt.signum();
    }
}
