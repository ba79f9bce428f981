// Stand-in for the AR/AP module's transfer helper: the extra fields a transfer screen carries to the new bills, configured as "arap_transferextfield" objects (formid, entitykey, field) in the host's store.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApTransferHelper {

    /**
     * The extra fields of the transfer screen, by where they go on the new bill: "head",
     * "detailentry" and "planentity" (each present, empty when none is configured).
     */
    public static Map<String, Set<String>> getTransferExtendFields(String formId) {
        Map<String, Set<String>> fields = new HashMap<>(4);
        fields.put("head", new LinkedHashSet<>());
        fields.put("detailentry", new LinkedHashSet<>());
        fields.put("planentity", new LinkedHashSet<>());
        for (DynamicObject row : QueryServiceHelper.query("arap_transferextfield", "entitykey,field",
            new QFilter[] {new QFilter("formid", "=", formId)})) {
            fields.computeIfAbsent(row.getString("entitykey"), k -> new LinkedHashSet<>()).add(row.getString("field"));
        }
        return fields;
    }
}
