// Stand-in for the AR/AP module's payment plan of a financial bill: plan rows from the bill's payment condition ("bd_paycondition" with "entry" rows of ratio percent and days).
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A plain stand-in: every payment condition counts its days from the terms date, which is the
 * bill's business date.
 */
public class FinPlanRowService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The date the payment terms count from: the business date, today when there is none. */
    public Date getTermsDate(DynamicObject bill) {
        Date bizDate = bill.getDate("bizdate");
        return bizDate == null ? new Date() : bizDate;
    }

    /**
     * One row per row of the payment condition: "ratio" percent of the bill's "pricetaxtotal"
     * (at the currency's precision), due "days" after the terms date; the last row takes what the
     * others leave. Without a payment condition, or one without rows, the whole total is one row
     * due on the bill's due date (the terms date when it has none).
     */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        BigDecimal total = bill.getBigDecimal("pricetaxtotal");
        List<PlanRow> rows = new ArrayList<>();
        DynamicObject payCond = bill.getDynamicObject("paycond");
        DynamicObjectCollection terms = null;
        if (payCond != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(payCond.getPkValue(), "bd_paycondition");
            terms = (stored == null ? payCond : stored).getDynamicObjectCollection("entry");
        }
        if (terms == null || terms.isEmpty()) {
            Date dueDate = bill.getDate("duedate");
            rows.add(new PlanRow(dueDate == null ? termsDate : dueDate, total));
            return rows;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal rest = total;
        for (int i = 0; i < terms.size(); i++) {
            DynamicObject term = terms.get(i);
            BigDecimal amount = i == terms.size() - 1 ? rest
                : total.multiply(term.getBigDecimal("ratio")).divide(HUNDRED, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(amount);
            rows.add(new PlanRow(addDays(termsDate, term.getInt("days")), amount));
        }
        return rows;
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
