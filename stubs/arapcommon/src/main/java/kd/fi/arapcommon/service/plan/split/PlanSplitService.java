// Stand-in for the AR/AP module's plan split of a bill: its detail rows grouped by the split dimensions, each group spread over the payment terms.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * The terms are those of the bill's payment condition ("paycond", a "bd_paycondition" with "entry"
 * rows of ratio percent and days), counted from the business date.
 */
public class PlanSplitService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final DynamicObject bill;
    private final List<String> dimensions;

    /** Splits by the given detail fields; no fields make one group of all rows. */
    public PlanSplitService(DynamicObject bill, List<String> dimensions) {
        this.bill = bill;
        this.dimensions = new ArrayList<>(dimensions);
    }

    /** Splits by the detail fields of the scheme's dimension rows. */
    public PlanSplitService(DynamicObject bill, DynamicObject scheme) {
        this(bill, new ArrayList<>(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(scheme).keySet()));
    }

    /**
     * The "detailentry" rows are grouped by their dimension values, in the order the groups first
     * appear, summing "e_pricetaxtotal" and "e_pricetaxtotalbase". Each group gives one plan row
     * per payment term: "ratio" percent of the group's amounts (the last term takes the rest), due
     * "days" after the business date. Without terms a group gives one row due on the bill's due
     * date (the business date when it has none).
     */
    public List<PlanRowData> execute() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (DynamicObject detail : bill.getDynamicObjectCollection("detailentry")) {
            List<Object> key = new ArrayList<>(dimensions.size());
            Map<String, Object> values = new LinkedHashMap<>();
            for (String dimension : dimensions) {
                Object value = detail.get(dimension);
                values.put(dimension, value);
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            Object[] group = groups.computeIfAbsent(key, k -> new Object[] {values, BigDecimal.ZERO, BigDecimal.ZERO});
            group[1] = ((BigDecimal) group[1]).add(detail.getBigDecimal("e_pricetaxtotal"));
            group[2] = ((BigDecimal) group[2]).add(detail.getBigDecimal("e_pricetaxtotalbase"));
        }
        Date termsDate = bill.getDate("bizdate") == null ? new Date() : bill.getDate("bizdate");
        DynamicObjectCollection terms = terms();
        int precision = precision("currency");
        int localPrecision = precision("basecurrency");
        List<PlanRowData> rows = new ArrayList<>();
        for (Object[] group : groups.values()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) group[0];
            BigDecimal amount = (BigDecimal) group[1];
            BigDecimal local = (BigDecimal) group[2];
            if (terms.isEmpty()) {
                Date dueDate = bill.getDate("duedate") == null ? termsDate : bill.getDate("duedate");
                rows.add(new PlanRowData(dueDate, new DetailGroupData(values, amount, local)));
                continue;
            }
            BigDecimal restAmount = amount;
            BigDecimal restLocal = local;
            for (int i = 0; i < terms.size(); i++) {
                DynamicObject term = terms.get(i);
                BigDecimal partAmount = restAmount;
                BigDecimal partLocal = restLocal;
                if (i < terms.size() - 1) {
                    BigDecimal ratio = term.getBigDecimal("ratio");
                    partAmount = amount.multiply(ratio).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    partLocal = local.multiply(ratio).divide(HUNDRED, localPrecision, RoundingMode.HALF_UP);
                }
                restAmount = restAmount.subtract(partAmount);
                restLocal = restLocal.subtract(partLocal);
                rows.add(new PlanRowData(addDays(termsDate, term.getInt("days")),
                    new DetailGroupData(values, partAmount, partLocal)));
            }
        }
        return rows;
    }

    private DynamicObjectCollection terms() {
        DynamicObject payCond = bill.getDynamicObject("paycond");
        if (payCond == null) {
            return new DynamicObjectCollection();
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(payCond.getPkValue(), "bd_paycondition");
        return (stored == null ? payCond : stored).getDynamicObjectCollection("entry");
    }

    private int precision(String currencyField) {
        DynamicObject currency = bill.getDynamicObject(currencyField);
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
