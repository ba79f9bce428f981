// Stand-in for the AR/AP module's operation that finishes the payables initialisation ("submit" on ap_init): the init and the org's close-account record are finished, the books open on the init's start date.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InitFinishOp extends AbstractOperationServicePlugIn {

    /**
     * Sets "isfinishinit" on each init and on its org's "ap_closeaccount" (made when the org has
     * none), whose "startdate" and "currentdate" become the init's start date.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject init : e.getDataEntities()) {
            init.set("isfinishinit", Boolean.TRUE);
            DynamicObject closeAccount = BusinessDataServiceHelper.loadSingle("ap_closeaccount", "org,isfinishinit,startdate,currentdate",
                new QFilter("org", "=", init.getLong("org")).toArray());
            if (closeAccount == null) {
                closeAccount = BusinessDataServiceHelper.newDynamicObject("ap_closeaccount");
                closeAccount.set("org", init.getDynamicObject("org"));
            }
            closeAccount.set("isfinishinit", Boolean.TRUE);
            closeAccount.set("startdate", init.getDate("startdate"));
            closeAccount.set("currentdate", init.getDate("startdate"));
            SaveServiceHelper.save(new DynamicObject[] {closeAccount});
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
