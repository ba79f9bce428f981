/*
 * Sets APARSETTLE as the relation for the shared payable entry settlement, and lets a payable row
 * meet a receivable row only when their open amounts share a sign.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付冲应收：主方为财务应付单明细，辅方为财务应收单（ar_finarbill）分录。
 * 同方向的应付与应收相互冲销（蓝字对蓝字，红字对红字），双方未结算金额同时减少，应付单的表头、付款计划与结算状态随之更新。
 * 应付的往来户（供应商）与应收的往来户（客户）可以不同。结算关系记为 APARSETTLE，应付单即结算记录的主单据。
 */
public class ApArSettleService extends AbstractFinApEntrySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APARSETTLE.getValue();
    }

    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        // For example, 100 meets 50 but not -50.
        return mainRow.openAmt.signum() == asstRow.openAmt.signum();
    }
}
