// Stand-in for the AR/AP module's general helper: settlement mode and other application parameters, the push row limit, field setting, numbering, write-back merging, plan row order, base unit quantities and small conversions.
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.util.StdConfig;

public class ArApHelper {

    /**
     * The payable settlement mode of the org, parameter ap_003: 1 settles by material row, 2 by
     * plan row; 0 when it is not set.
     */
    public static int getApSettleParam(Object orgId) {
        return settleParam(false, orgId, "ap_003");
    }

    /** The receivable settlement mode of the org, parameter ar_003, read like getApSettleParam. */
    public static int getArSettleParam(Object orgId) {
        return settleParam(true, orgId, "ar_003");
    }

    /** The payable settlement mode (ap_003, as getApSettleParam) of each org. */
    public static Map<Long, Integer> batchGetApSettleParam(Set<Long> orgIds) {
        Map<Long, Integer> params = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            params.put(orgId, getApSettleParam(orgId));
        }
        return params;
    }

    private static int settleParam(boolean isAr, Object orgId, String key) {
        long org = DynamicObject.toBigDecimal(orgId).longValue();
        Object value = SystemParameterHelper.batchGetAppParameter(isAr, Collections.singletonList(org), key).get(org);
        return DynamicObject.toBigDecimal(value).intValue();
    }

    /**
     * The payable (receivable when isAr) application parameter of the org, as the parameter
     * service keeps it; null when it is not set.
     */
    public static Object getParameter(Object orgId, String key, boolean isAr) {
        long org = DynamicObject.toBigDecimal(orgId).longValue();
        return SystemParameterHelper.batchGetAppParameter(isAr, Collections.singletonList(org), key).get(org);
    }

    /**
     * The most rows one push may make, as text: the standard configuration "bos_max_push_rows"
     * ("arap_stdconfig"), else 10000.
     */
    public static String getMaxPushRows() {
        String rows = StdConfig.get("bos_max_push_rows");
        return rows == null || rows.trim().isEmpty() ? "10000" : rows.trim();
    }

    /** The value as a number: zero for null or blank, the number a text or number stands for. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return DynamicObject.toBigDecimal(value);
    }

    /**
     * Sets a field of a bill or row. Field keys are lower case, so a name the object does not know
     * in another letter case (for example "billNo") is set under its own name, else its lower-case key.
     */
    public static void setFieldValue(DynamicObject object, String key, Object value) {
        kd.bos.dataentity.metadata.IDataEntityProperty known = object.getDynamicObjectType().getProperty(key);
        object.set(known != null ? known.getName() : object.containsProperty(key) ? key : key.toLowerCase(), value);
    }

    /**
     * The next number the numbering rule of the bill's entity gives, for the org; null when the
     * entity has no rule. Taking the number uses it up.
     */
    public static String getNumberRule(DynamicObject bill, String orgId) {
        String entity = bill.getDataEntityType().getName();
        if (!CodeRuleServiceHelper.isExist(entity, bill, orgId)) {
            return null;
        }
        DynamicObject probe = new DynamicObject(bill.getDataEntityType());
        CodeRuleServiceHelper.injectNumbers(entity, Collections.singletonList(probe));
        String number = probe.getString("billno");
        return number.isEmpty() ? null : number;
    }

    /** Whether the entity of the bill has a numbering rule for the org. */
    public static boolean isExistNumberRule(DynamicObject bill, String orgId) {
        return CodeRuleServiceHelper.isExist(bill.getDataEntityType().getName(), bill, orgId);
    }

    /**
     * Puts each bill's plan rows ("planentity") in the order of their due dates ("planduedate"),
     * rows without one last, and numbers them ("seq") from 1 again.
     */
    public static void sortPlanDueDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            plans.sort(Comparator.comparing((DynamicObject plan) -> plan.getDate("planduedate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
            for (int i = 0; i < plans.size(); i++) {
                plans.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * Puts right the base unit quantities of payable ("ap_finapbill") detail rows with a material:
     * the base unit ("e_baseunit") is the material's "baseunit" when missing, a zero conversion rate
     * ("e_unitconvertrate") is found again from the pricing unit ("measureunit", else the base
     * unit) to the base unit (1 when the material keeps none), and "e_baseunitqty" is the
     * "quantity" times the rate, rounded by the base unit. Bills of other entities are left as
     * they are.
     */
    public static void baseUnitQtyCorrection(DynamicObject[] bills, String entity) {
        if (!"ap_finapbill".equals(entity)) {
            return;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                DynamicObject material = row.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                DynamicObject baseUnit = row.getDynamicObject("e_baseunit");
                if (baseUnit == null) {
                    baseUnit = material.getDynamicObject("baseunit");
                    row.set("e_baseunit", baseUnit);
                }
                BigDecimal rate = row.getBigDecimal("e_unitconvertrate");
                if (rate.signum() == 0) {
                    DynamicObject unit = row.getDynamicObject("measureunit");
                    rate = null;
                    if (unit != null && baseUnit != null) {
                        rate = InitConvertHelper.getUnitRateConv(material.getLong("id"), unit.getLong("id"),
                            baseUnit.getLong("id"));
                    }
                    rate = rate == null ? BigDecimal.ONE : rate;
                    row.set("e_unitconvertrate", rate);
                }
                row.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(row.getBigDecimal("quantity"), rate, baseUnit));
            }
        }
    }

    /**
     * Merges the write-back items of each target row into one: the amounts are added up, and the
     * source bill is that of the row's first item (the items of one row share a source).
     */
    public static Map<Long, DisposerInfo> processWriteBackMap(Map<Long, List<DisposerInfo>> itemsByRow) {
        Map<Long, DisposerInfo> merged = new LinkedHashMap<>(itemsByRow.size());
        for (Map.Entry<Long, List<DisposerInfo>> entry : itemsByRow.entrySet()) {
            List<DisposerInfo> items = entry.getValue();
            if (items == null || items.isEmpty()) {
                continue;
            }
            BigDecimal total = BigDecimal.ZERO;
            for (DisposerInfo item : items) {
                total = total.add(item.getDisposeAmt());
            }
            merged.put(entry.getKey(), new DisposerInfo(items.get(0).getSourceId(), total));
        }
        return merged;
    }

    /** True when no org has started payables, that is no "ap_init" record has a start date. */
    public static boolean queryApIsNotInit() {
        return !QueryServiceHelper.exists("ap_init", new QFilter[] {QFilter.isNotNull("startdate")});
    }

    /** The exception's stack trace as text. */
    public static String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The ids ("id") of the rows, in their order. */
    public static List<Object> getPks(DynamicObjectCollection rows) {
        List<Object> pks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
