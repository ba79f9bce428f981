// Stand-in for the AR/AP module's general helper: settlement mode parameters, field setting, numbering, write-back merging and small conversions.
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;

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

    private static int settleParam(boolean isAr, Object orgId, String key) {
        long org = DynamicObject.toBigDecimal(orgId).longValue();
        Object value = SystemParameterHelper.batchGetAppParameter(isAr, Collections.singletonList(org), key).get(org);
        return DynamicObject.toBigDecimal(value).intValue();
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
     * in another letter case (for example "billNo") is set under its lower-case key.
     */
    public static void setFieldValue(DynamicObject object, String key, Object value) {
        object.set(object.containsProperty(key) ? key : key.toLowerCase(), value);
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
}
