// Stand-in for the AR/AP module's operations on settle records: audit of the records a settlement left submitted.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SettleRecordOpHelper {

    /**
     * Audits the submitted records (billstatus "B") of the settle record entity: they become "C"
     * with the current user as "auditor" and now as "auditdate", and are saved. Records in another
     * status are left as they are.
     */
    public static void sumbitStatusSettleRecordAudit(List<DynamicObject> settleRecords, String entity) {
        List<DynamicObject> audited = new ArrayList<>(settleRecords.size());
        Date now = new Date();
        for (DynamicObject record : settleRecords) {
            if (!"B".equals(record.getString("billstatus"))) {
                continue;
            }
            record.set("billstatus", "C");
            record.set("auditor", RequestContext.get().getCurrUserId());
            record.set("auditdate", now);
            audited.add(record);
        }
        if (!audited.isEmpty()) {
            SaveServiceHelper.save(audited.toArray(new DynamicObject[0]));
        }
    }
}
