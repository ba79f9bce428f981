// Stand-in for the AR/AP module's exchange adjustment settings: whether an org takes part in the period-end exchange adjustment of payables ("ap") or receivables ("ar"), kept as "arap_adjexchrecord" objects (app, org, participate) in the host's store, written from the enabling screen's "isadjexch".
package kd.fi.arapcommon.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AdjExchService {

    private final String app;

    /** The service of the application: "ap" or "ar". */
    public AdjExchService(String app) {
        this.app = app;
    }

    /** For each org, whether it takes part in the exchange adjustment; an org without a record does not. */
    public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
        Map<Long, Boolean> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            map.put(orgId, Boolean.FALSE);
        }
        for (DynamicObject record : QueryServiceHelper.query("arap_adjexchrecord", "org,participate",
            new QFilter[] {new QFilter("app", "=", app), new QFilter("org", "in", orgIds)})) {
            if (record.getBoolean("participate")) {
                map.put(record.getLong("org"), Boolean.TRUE);
            }
        }
        return map;
    }

    /** Whether the org takes part in the exchange adjustment. */
    public Boolean getIsParticipateInAdjExch(Long orgId) {
        return getIsParticipateInAdjExchMap(List.of(orgId)).get(orgId);
    }

    /**
     * Keeps, for each org of the enabling screen's "orgs" (multi base data rows: fbasedataid),
     * whether it takes part in the exchange adjustment, as the screen's "isadjexch" says: the org's
     * record of the application is written, or made when it has none.
     */
    public void insertAdjExchRecord(IDataModel model) {
        Object orgs = model.getValue("orgs");
        if (!(orgs instanceof DynamicObjectCollection)) {
            return;
        }
        boolean participate = Boolean.TRUE.equals(model.getValue("isadjexch"));
        for (DynamicObject row : (DynamicObjectCollection) orgs) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            if (org == null) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.loadSingle("arap_adjexchrecord", "app,org,participate",
                new QFilter[] {new QFilter("app", "=", app), new QFilter("org", "=", org.getPkValue())});
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("arap_adjexchrecord");
                record.set("app", app);
                record.set("org", org);
            }
            record.set("participate", participate);
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
