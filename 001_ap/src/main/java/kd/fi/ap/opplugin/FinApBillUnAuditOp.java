/*
 * At the end of the unaudit transaction, gathers the source ids of the unaudited written-off
 * payables that came from another payable, and hands them in one batch to
 * FinapPremHelper.writeOff.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.helper.FinapPremHelper;

/**
 * 财务应付单反审核：反审核冲销单时，其源单转出的质保金单的冲销单一并反审核（FinapPremHelper.writeOff）
 */
public class FinApBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<Long> srcBillIds = new ArrayList<>(8);
        for (DynamicObject bill : e.getDataEntities()) {
            // A bill qualifies only when it is both flagged iswrittenoff and sourced from
            // ap_finapbill.
            if (bill.getBoolean("iswrittenoff") && "ap_finapbill".equals(bill.getString("sourcebilltype"))) {
                srcBillIds.add(bill.getLong("sourcebillid"));
            }
        }
        // When no bill qualified, the helper is not called.
        if (!srcBillIds.isEmpty()) {
            FinapPremHelper.writeOff(srcBillIds);
        }
    }
}
