/*
 * Inside the transaction, hands each whole-bill transfer record to a PayTransferAll built on it
 * and calls transfer, which does the work.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.business.fin.PayTransferAll;

/**
 * 应付整单转付界面（ap_transferall）--转付：按每个转入方生成财务应付单并锁定所选应付单的金额。
 */
public class TransferAllOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject transferInfo : e.getDataEntities()) {
            // A new PayTransferAll is made for each record, so nothing is shared from one transfer
            // to the next.
            new PayTransferAll(transferInfo).transfer();
        }
    }
}
