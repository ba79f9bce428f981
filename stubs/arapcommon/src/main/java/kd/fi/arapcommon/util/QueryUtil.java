// Stand-in for the AR/AP module's query shortcuts: an org's record of an init entity ("ap_init"/"ar_init") in the host's store.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryUtil {

    /** The org's init record (its "isfinishinit", "startdate" and currency); null when it has none. */
    public DynamicObject getInitObj(Long orgId, String initEntity) {
        return QueryServiceHelper.queryOne(initEntity, "id,org,isfinishinit,startdate,standardcurrency",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }
}
