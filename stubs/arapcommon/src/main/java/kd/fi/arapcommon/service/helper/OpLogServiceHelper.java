// Stand-in for the AR/AP module's log of a business step done on a screen for some bills: one business operation log (LogUtil, "bos_operatelog") per bill.
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.log.LogUtil;

public class OpLogServiceHelper {

    /**
     * Logs the step (e.g. "ManualMatchInvoice") on each bill, naming the record of the screen it
     * was done from, with its outcome.
     */
    public static void addLog(String operation, DynamicObject dataEntity, DynamicObject[] bills, boolean success) {
        Object recordId = dataEntity == null ? null : dataEntity.getPkValue();
        for (DynamicObject bill : bills) {
            LogUtil.addOpLog(bill.getDataEntityType().getName(), bill.getString("billno"), operation,
                operation + " record: " + recordId, success);
        }
    }
}
