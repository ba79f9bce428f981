// Stand-in for the AR/AP module's base of operation plug-ins that hand follow-up work of each bill to an asynchronous task; the host runs that work right after the operation.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AsyncSupportiveOp extends ArapBaseOp {

    /**
     * After the transaction, each bill the operation went through is handed to asyncExecute with
     * the text of the operation option "customparams" ("" when not given).
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String customParams = getOption() == null ? "" : getOption().getVariableValue("customparams", "");
        for (DynamicObject bill : e.getDataEntities()) {
            asyncExecute(bill, customParams);
        }
    }

    /** The follow-up work of one bill, with the caller's custom parameters. */
    protected abstract void asyncExecute(DynamicObject bill, String customParams);
}
