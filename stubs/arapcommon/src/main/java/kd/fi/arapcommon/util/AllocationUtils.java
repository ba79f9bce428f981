// Stand-in for the AR/AP module's expense allocation of a bill: the "allocationentry" rows (a_allocationper percent, a_allocationamt, a_localamt) kept in step with the bill's amount, rounding differences included.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AllocationUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Whether the allocation rows must be worked out again for the bill amount: the bill
     * allocates expenses ("isexpensealloc"), has allocation rows, and their amounts do not add up
     * to the bill amount.
     */
    public static boolean isNeedRecalculate(BigDecimal billAmt, DynamicObject bill) {
        if (!bill.getBoolean("isexpensealloc")) {
            return false;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
        if (rows.isEmpty()) {
            return false;
        }
        BigDecimal allocated = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            allocated = allocated.add(row.getBigDecimal("a_allocationamt"));
        }
        return allocated.compareTo(billAmt == null ? BigDecimal.ZERO : billAmt) != 0;
    }

    /**
     * Spreads the bill amount over the allocation rows. A zero amount clears the rows. Allocating
     * by percent ("allocatebyper") each row takes its percent of the amount; otherwise each row
     * keeps its share of the old amounts (when they add up to zero, its percent is used) and its
     * percent is worked out again. The last row takes what the others leave when the shares are
     * whole (percents of 100 in all). Base amounts follow by the exchange rate: amount x rate,
     * or amount / rate for quotation "1".
     */
    public static void executeCalculation(BigDecimal billAmt, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
        BigDecimal amount = billAmt == null ? BigDecimal.ZERO : billAmt;
        if (amount.signum() == 0) {
            rows.clear();
            return;
        }
        if (rows.isEmpty()) {
            return;
        }
        int precision = precision(bill.getDynamicObject("currency"));
        int localPrecision = precision(bill.getDynamicObject("basecurrency"));
        BigDecimal oldTotal = BigDecimal.ZERO;
        BigDecimal percentTotal = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            oldTotal = oldTotal.add(row.getBigDecimal("a_allocationamt"));
            percentTotal = percentTotal.add(row.getBigDecimal("a_allocationper"));
        }
        boolean byShare = !bill.getBoolean("allocatebyper") && oldTotal.signum() != 0;
        boolean whole = byShare || percentTotal.compareTo(HUNDRED) == 0;
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal rowAmt;
            if (whole && i == rows.size() - 1) {
                rowAmt = rest;
            } else if (byShare) {
                rowAmt = amount.multiply(row.getBigDecimal("a_allocationamt")).divide(oldTotal, precision,
                    RoundingMode.HALF_UP);
            } else {
                rowAmt = amount.multiply(row.getBigDecimal("a_allocationper")).divide(HUNDRED, precision,
                    RoundingMode.HALF_UP);
            }
            rest = rest.subtract(rowAmt);
            row.set("a_allocationamt", rowAmt);
            if (byShare) {
                row.set("a_allocationper", rowAmt.multiply(HUNDRED).divide(amount, localPrecision + 2,
                    RoundingMode.HALF_UP));
            }
            row.set("a_localamt", toLocal(bill, rowAmt, localPrecision));
        }
    }

    /**
     * For each bill that allocates expenses ("isexpensealloc") and has allocation rows, the last
     * row takes what the rows fall short of (or exceed) the amount they allocate: the bill's
     * "amount" when allocating by percent ("allocatebyper"), else its "pricetaxtotal", and in the
     * base currency "amountbase" or "pricetaxtotalbase".
     */
    public static void calculateAndSetAllocDifference(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
            if (!bill.getBoolean("isexpensealloc") || rows.isEmpty()) {
                continue;
            }
            boolean byPercent = bill.getBoolean("allocatebyper");
            BigDecimal amount = bill.getBigDecimal(byPercent ? "amount" : "pricetaxtotal");
            BigDecimal localAmount = bill.getBigDecimal(byPercent ? "amountbase" : "pricetaxtotalbase");
            BigDecimal allocated = BigDecimal.ZERO;
            BigDecimal localAllocated = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                allocated = allocated.add(row.getBigDecimal("a_allocationamt"));
                localAllocated = localAllocated.add(row.getBigDecimal("a_localamt"));
            }
            DynamicObject last = rows.get(rows.size() - 1);
            last.set("a_allocationamt", last.getBigDecimal("a_allocationamt").add(amount.subtract(allocated)));
            last.set("a_localamt", last.getBigDecimal("a_localamt").add(localAmount.subtract(localAllocated)));
        }
    }

    private static BigDecimal toLocal(DynamicObject bill, BigDecimal amount, int precision) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if ("1".equals(bill.getString("quotation")) && rate.signum() != 0) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }
}
