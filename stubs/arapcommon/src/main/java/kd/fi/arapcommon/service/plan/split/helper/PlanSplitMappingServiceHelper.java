// Stand-in for the AR/AP module's plan split dimension mappings: the detail-to-plan field pairs the plan split schemes ("arap_plansplitscheme") of payables or receivables use.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

public class PlanSplitMappingServiceHelper {

    /**
     * Every distinct pair of detail field and plan field in the "dimentry" rows of the schemes of
     * financial payables ("ap_finapbill"), or of receivables ("ar_finarbill") when isAr, in the
     * order first met; a detail field maps to the first plan field given for it.
     */
    public static List<DimensionMapping> getDimensionMappings(boolean isAr) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load("arap_plansplitscheme", null,
            new QFilter[] {new QFilter("billentity", "=", isAr ? "ar_finarbill" : "ap_finapbill")}, "id")) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("dimentry")) {
                String detailField = row.getString("detailfield");
                String planField = row.getString("planfield");
                if (!detailField.isEmpty() && !planField.isEmpty()) {
                    pairs.putIfAbsent(detailField, planField);
                }
            }
        }
        List<DimensionMapping> mappings = new ArrayList<>(pairs.size());
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            mappings.add(new DimensionMapping(pair.getKey(), pair.getValue()));
        }
        return mappings;
    }
}
