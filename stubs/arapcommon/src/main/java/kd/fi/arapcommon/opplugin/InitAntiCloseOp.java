// Stand-in for the AR/AP module's operation that unfinishes the payables initialisation ("anticloseinit" on ap_init): the init and the org's close-account record are no longer finished, the opening exchange-adjustment bills go, and the init is back in status A to be finished again.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;

public class InitAntiCloseOp extends AbstractOperationServicePlugIn {

    /**
     * Clears "isfinishinit" on each init (back to status A) and on its org's "ap_closeaccount"; where the org takes
     * part in the exchange adjustment, deletes its opening exchange-adjustment bills
     * ("ap_adjexchbill" of the org, "bizsystem" AP, "isperiod").
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject init : e.getDataEntities()) {
            init.set("isfinishinit", Boolean.FALSE);
            init.set("billstatus", "A");
            QFilter orgFilter = new QFilter("org", "=", init.getLong("org"));
            DynamicObject closeAccount = BusinessDataServiceHelper.loadSingle("ap_closeaccount", "isfinishinit", orgFilter.toArray());
            if (closeAccount != null) {
                closeAccount.set("isfinishinit", Boolean.FALSE);
                SaveServiceHelper.save(new DynamicObject[] {closeAccount});
            }
            if (new AdjExchService("ap").getIsParticipateInAdjExch(init.getLong("org"))) {
                DeleteServiceHelper.delete("ap_adjexchbill", new QFilter[] {orgFilter, new QFilter("bizsystem", "=", "AP"),
                    new QFilter("isperiod", "=", Boolean.TRUE)});
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
