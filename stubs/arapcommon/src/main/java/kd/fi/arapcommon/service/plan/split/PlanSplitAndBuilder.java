// Stand-in for the AR/AP module's build of a bill's payment plan: by a split scheme one plan row per group of detail rows sharing its dimension values, without one one row per payment term.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

public class PlanSplitAndBuilder {

    /**
     * Rebuilds "planentity": the "detailentry" rows are grouped by the values of the scheme's
     * detail fields, in the order the groups first appear; each group gives a plan row with the
     * sums of "e_pricetaxtotal" and "e_pricetaxtotalbase", the group's values in the mapped plan
     * fields, the bill's due date (else terms date) and settlement type.
     */
    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        List<String[]> dimensions = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimentry")) {
            dimensions.add(new String[] {row.getString("detailfield"), row.getString("planfield")});
        }
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : bill.getDynamicObjectCollection("detailentry")) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String[] dimension : dimensions) {
                Object value = detail.get(dimension[0]);
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        Object dueDate = bill.getDate("duedate") != null ? bill.getDate("duedate") : bill.getDate("termsdate");
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        plans.clear();
        int seq = 1;
        for (List<DynamicObject> group : groups.values()) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal amountBase = BigDecimal.ZERO;
            for (DynamicObject detail : group) {
                amount = amount.add(detail.getBigDecimal("e_pricetaxtotal"));
                amountBase = amountBase.add(detail.getBigDecimal("e_pricetaxtotalbase"));
            }
            DynamicObject plan = plans.addNew();
            plan.set("seq", seq++);
            for (String[] dimension : dimensions) {
                plan.set(dimension[1], group.get(0).get(dimension[0]));
            }
            plan.set("planpricetax", amount);
            plan.set("unplanlockamt", amount);
            plan.set("unplansettleamt", amount);
            plan.set("planpricetaxloc", amountBase);
            plan.set("unplansettlelocamt", amountBase);
            plan.set("planduedate", dueDate);
            plan.set("plansettletype", bill.getDynamicObject("settlementtype"));
            plan.set("e_freezestate", "unfreeze");
        }
    }

    /**
     * Rebuilds the payment plan of each bill from its current amounts: by the first split scheme
     * that fits the bill (which is also set as its "splitscheme"), otherwise one plan row per
     * payment term of the whole bill, worked out by PlanSplitService.
     */
    public static void splitAndBuild(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject scheme = PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
            if (scheme != null) {
                bill.set("splitscheme", scheme);
                splitAndBuild(bill, scheme);
                continue;
            }
            buildByTerms(bill);
        }
    }

    /** Rebuilds the bill's plan rows from its payment terms alone, one row per due date. */
    static void buildByTerms(DynamicObject bill) {
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        plans.clear();
        List<PlanRowData> rows = new PlanSplitService(bill, new ArrayList<>(0)).execute();
        int seq = 1;
        for (PlanRowData row : rows) {
            DetailGroupData group = row.getGroupData();
            DynamicObject plan = plans.addNew();
            plan.set("seq", seq++);
            plan.set("planpricetax", group.getPriceTaxTotal());
            plan.set("unplanlockamt", group.getPriceTaxTotal());
            plan.set("unplansettleamt", group.getPriceTaxTotal());
            plan.set("planpricetaxloc", group.getPriceTaxTotalLocal());
            plan.set("unplansettlelocamt", group.getPriceTaxTotalLocal());
            plan.set("planduedate", row.getDueDate());
            plan.set("plansettletype", bill.getDynamicObject("settlementtype"));
            plan.set("e_freezestate", "unfreeze");
        }
    }
}
