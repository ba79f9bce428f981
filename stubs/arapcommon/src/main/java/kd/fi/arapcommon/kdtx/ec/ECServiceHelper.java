// Stand-in for the AR/AP module's registration of compensating services: runs the named service once the current transaction commits and keeps how it went in "arap_ecrecord" objects of the host's store.
package kd.fi.arapcommon.kdtx.ec;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.host.Registry;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each registration is kept as an "arap_ecrecord" (bizname, subbizname, cloud, app, service,
 * status, message, createtime and "busentry" rows with the "busid" of each business object it
 * serves). Its status is "waiting" until the transaction ends, "finished" when the service ran,
 * "failed" (with the message) when it threw; a rolled-back transaction removes the record. Only
 * "finished" counts as done.
 */
public class ECServiceHelper {

    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /** The record status of a registration whose service has run. */
    public static final String FINISHED = "finished";

    /**
     * Registers the compensating service serviceName of the application (cloud, app) for the
     * business bizName (and its sub-business subBizName) on the business objects busInfos, to run
     * with param and extra once the current transaction commits; outside a transaction it runs at
     * once. The service is the BaseECService the application registers under that name.
     */
    public static void beginAndRegisterWithBusInfo(String bizName, String subBizName, String cloud, String app,
                                                   String serviceName, Object param, String extra,
                                                   List<Object> busInfos) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("arap_ecrecord");
        record.set("bizname", bizName);
        record.set("subbizname", subBizName == null ? "" : subBizName);
        record.set("cloud", cloud);
        record.set("app", app);
        record.set("service", serviceName);
        record.set("status", "waiting");
        record.set("createtime", new Date());
        DynamicObjectCollection rows = record.getDynamicObjectCollection("busentry");
        if (busInfos != null) {
            for (Object busInfo : busInfos) {
                rows.addNew().set("busid", busInfo instanceof Number ? (Object) ((Number) busInfo).longValue()
                    : String.valueOf(busInfo));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        Object recordId = record.getPkValue();
        TX.addCommitListener(rollbacked -> {
            if (rollbacked) {
                DeleteServiceHelper.delete(record.getDataEntityType(), new Object[] {recordId});
            } else {
                run(record, cloud, app, serviceName, param, extra);
            }
        });
    }

    private static void run(DynamicObject record, String cloud, String app, String serviceName, Object param,
                            String extra) {
        try {
            Object service = Registry.bizService(cloud, app, serviceName);
            if (!(service instanceof BaseECService)) {
                throw new IllegalStateException(ResManager.loadKDString("补偿服务%s不存在。", "ECServiceHelper_0",
                    "fi-arapcommon", serviceName));
            }
            ((BaseECService) service).execute(param, extra);
            record.set("status", FINISHED);
        } catch (Exception e) {
            logger.info("ECServiceHelper " + serviceName + " failed: " + e.getMessage());
            record.set("status", "failed");
            record.set("message", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
