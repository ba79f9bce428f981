// Stand-in for the AR/AP module's business operation log: one "bos_operatelog" object (bizobj, billno, opname, opdescription, success, user, org, time) in the host's store per logged operation.
package kd.fi.arapcommon.service.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogUtil {

    /** Logs that the operation ran on the bill of the entity, with its description and outcome. */
    public static void addOpLog(String entity, Object billNo, String operateKey, String description, boolean success) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
        log.set("bizobj", entity);
        log.set("billno", billNo == null ? "" : String.valueOf(billNo));
        log.set("opname", operateKey);
        log.set("opdescription", description);
        log.set("success", success);
        RequestContext context = RequestContext.get();
        log.set("user", context.getCurrUserId());
        log.set("org", context.getOrgId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
