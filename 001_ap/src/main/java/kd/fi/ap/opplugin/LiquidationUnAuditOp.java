/*
 * On unaudit of liquidation bills, inside the operation transaction, clears each bill's settled
 * flag. It then runs the unsettle operation on every ap_settlerecord of the liquidation-settle
 * relation whose entries name one of these bills.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 清算--反审核：审核时自动结算（LiquidationSettleOp）生成的清算结算记录反结算，金额还给应付单和清算单，
 * 应付界面标记是否结算为'否'
 */
public class LiquidationUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getPkValue());
            bill.set("issettled", false);
        }
        // A settle record with entries for several of the bills comes back once per matching row,
        // so distinct() keeps each record id once before unsettle runs.
        Object[] recordIds = QueryServiceHelper.query("ap_settlerecord", "id", new QFilter[] {
            new QFilter("settlerelation", "=", SettleRelationEnum.APLIQUIDATIONSETTLE.getValue()),
            new QFilter("entry.billid", "in", billIds)}).stream().map(record -> record.get("id")).distinct().toArray();
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", recordIds,
            OperateOption.create()));
    }
}
