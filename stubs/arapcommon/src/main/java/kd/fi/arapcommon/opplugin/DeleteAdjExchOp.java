// Stand-in for the AR/AP module's operation that cancels a period's exchange adjustment of payables ("deleteadjexch" on ap_closeaccount): the adjustment bills of the org and period go.
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DeleteAdjExchOp extends AbstractOperationServicePlugIn {

    /** Deletes the "ap_adjexchbill" bills ("bizsystem" AP) of the option's "org" and "period" ids. */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DeleteServiceHelper.delete("ap_adjexchbill", new QFilter[] {
            new QFilter("org", "=", Long.valueOf(getOption().getVariableValue("org"))),
            new QFilter("period", "=", Long.valueOf(getOption().getVariableValue("period"))),
            new QFilter("bizsystem", "=", "AP")});
    }
}
