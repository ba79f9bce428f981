// Stand-in for the AR/AP module's plan split schemes: "arap_plansplitscheme" objects (billentity, org, enable, priority, billtype, "dimentry" rows of detailfield and planfield) in the host's store.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanSplitSchemeServiceHelper {

    /** The schemes getMatchSchemes gives for the bill's entity and org ("org"). */
    public static DynamicObject[] getMatchSchemes(DynamicObject bill) {
        return getMatchSchemes(bill.getDataEntityType().getName(), bill.getLong("org.id"));
    }

    /**
     * The enabled schemes for bills of the entity that the org may use (its own, or ones without
     * an org), lowest priority number first.
     */
    public static DynamicObject[] getMatchSchemes(String entity, long orgId) {
        List<DynamicObject> schemes = new ArrayList<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load("arap_plansplitscheme", null,
            new QFilter[] {new QFilter("billentity", "=", entity), new QFilter("enable", "=", Boolean.TRUE)})) {
            long schemeOrg = scheme.getLong("org.id");
            if (schemeOrg == 0L || schemeOrg == orgId) {
                schemes.add(scheme);
            }
        }
        schemes.sort(Comparator.comparingInt((DynamicObject scheme) -> scheme.getInt("priority"))
            .thenComparingLong(scheme -> scheme.getLong("id")));
        return schemes.toArray(new DynamicObject[0]);
    }

    /**
     * The first scheme that fits the bill: one without a bill type, or with the bill's type
     * ("billtypeid", or "billtype" on bills that name it so). Null when none fits.
     */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        DynamicObject billType = bill.getDynamicObject("billtypeid");
        if (billType == null) {
            billType = bill.getDynamicObject("billtype");
        }
        long billTypeId = billType == null ? 0L : billType.getLong("id");
        for (DynamicObject scheme : schemes) {
            long schemeBillType = scheme.getLong("billtype.id");
            if (schemeBillType == 0L || schemeBillType == billTypeId) {
                return scheme;
            }
        }
        return null;
    }

    /** The first scheme that fits the bill among the schemes of its entity and org; null when none fits. */
    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        long orgId = bill.getLong("org.id");
        return matchSingleScheme(bill, getMatchSchemes(bill.getDataEntityType().getName(), orgId));
    }

    /**
     * The scheme's dimensions: each detail field to the plan field it fills, in the order of its
     * "dimentry" rows. A scheme given as a bare reference is read from the store.
     */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject scheme) {
        Map<String, String> dimensions = new LinkedHashMap<>();
        if (scheme == null) {
            return dimensions;
        }
        DynamicObject full = scheme;
        if (full.getDynamicObjectCollection("dimentry").isEmpty()) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "arap_plansplitscheme");
            if (stored != null) {
                full = stored;
            }
        }
        for (DynamicObject row : full.getDynamicObjectCollection("dimentry")) {
            dimensions.put(row.getString("detailfield"), row.getString("planfield"));
        }
        return dimensions;
    }

    /**
     * The dimensions of the scheme with the id, stored as an object of the given type: each detail
     * field to the plan field it fills, as getDimensionMapByScheme gives them; none when there is
     * no such scheme.
     */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType schemeType) {
        String entity = schemeType == null ? "arap_plansplitscheme" : schemeType.getName();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, entity);
        return getDimensionMapByScheme(scheme);
    }

    /** The detail fields the scheme with the id splits by, in the order of its dimension rows. */
    public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType schemeType) {
        return new ArrayList<>(getDimensionMapBySchemeId(schemeId, schemeType).keySet());
    }
}
