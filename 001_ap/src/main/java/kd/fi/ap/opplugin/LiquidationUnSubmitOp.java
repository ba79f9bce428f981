/*
 * Inside the transaction, gives each unsubmitted row's unsettled amount back to its source
 * payable, using the shared helpers of UnTransferPayOp. The amount goes to the named detail row
 * and is spread over the plan rows in order. Every touched source is saved together at the end.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 清算--撤销提交：提交时锁定在来源应付单上的金额（ApLiquWBFinBillServiceHelper.directWriteBack）还给源单：
 * 来源明细行减已锁定金额、加未锁定金额，付款计划行按顺序同样处理（UnTransferPayOp 的还原方式）。
 */
public class LiquidationUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Sources are cached by id, so rows from one payable change the same loaded object and it
        // is saved once with all their changes.
        Map<Long, DynamicObject> sources = new HashMap<>();
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // source returns null when sourcebillid is 0, so rows without a source are
                // skipped.
                DynamicObject source = UnTransferPayOp.source(sources, row.getLong("sourcebillid"));
                if (source != null) {
                    UnTransferPayOp.unlock(source.getDynamicObjectCollection("detailentry"), row.getLong("sourceentryid"),
                        "lockedamt", "unlockamt", row.getBigDecimal("unsettleamt"));
                    // A row id of 0 makes unlock walk the source's plan rows in order instead of
                    // matching one row.
                    UnTransferPayOp.unlock(source.getDynamicObjectCollection("planentity"), 0L,
                        "planlockedamt", "unplanlockamt", row.getBigDecimal("unsettleamt"));
                }
            }
        }
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
    }
}
