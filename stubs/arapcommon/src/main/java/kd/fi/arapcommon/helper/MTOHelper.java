// Stand-in for the AR/AP module's make-to-order helper: the trace ways of materials per org, kept as "bd_materialtraceway" objects (material: the material's master id, org: the org id, number: the trace way, e.g. "GZ001") in the host's store.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MTOHelper {

    /**
     * The trace way numbers of each material master in the org; materials without a trace way are
     * left out of the map, and no org gives an empty map.
     */
    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> masterIds, DynamicObject org) {
        Map<Long, List<String>> map = new HashMap<>();
        if (org == null || masterIds == null || masterIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("material", "in", masterIds).and(new QFilter("org", "=", org.getLong("id")));
        for (DynamicObject row : QueryServiceHelper.query("bd_materialtraceway", "material,number",
            new QFilter[] {filter})) {
            map.computeIfAbsent(row.getLong("material"), k -> new ArrayList<>()).add(row.getString("number"));
        }
        return map;
    }
}
