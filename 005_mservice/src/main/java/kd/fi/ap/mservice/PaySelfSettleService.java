/*
 * Supplies the relation code and a one-sided sign test to the inherited entry flow. A row counts
 * as main only when positive and as assistant only when negative, and zero rows never settle.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 付款单自身结算：蓝字付款分录与红字付款分录相互冲销，双方未结算金额同时向0减少。
 * 主方只取未结算金额为正的分录，辅方只取为负的分录，所以主辅两方可以传入同一批单据。
 * 结算关系记为 PAYSELF，蓝字付款单即结算记录的主单据。
 */
public class PaySelfSettleService extends AbstractEntrySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }

    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        return mainRow.openAmt.signum() > 0 && asstRow.openAmt.signum() < 0;
    }
}
