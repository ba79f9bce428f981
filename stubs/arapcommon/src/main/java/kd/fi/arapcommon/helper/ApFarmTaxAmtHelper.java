// Stand-in for the AR/AP module's deductible input tax of payable rows, with the purchase-price deduction of farm products.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ApFarmTaxAmtHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Sets each detail row's deductible amount "curdeductibleamt" and cost amount "intercostamt"
     * in the base currency. Without tax deduction nothing is deductible and the whole base total
     * is cost. With deduction, a farm-product row deducts its base total times "deductiblerate"
     * percent, any other row its base tax (total less amount); the cost is the rest.
     */
    public static void setFinDecuAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            boolean deductible = bill.getBoolean("istaxdeduction");
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal totalBase = row.getBigDecimal("e_pricetaxtotalbase");
                BigDecimal deduction;
                if (!deductible) {
                    deduction = BigDecimal.ZERO;
                } else if (row.getBoolean("e_farmproducts")) {
                    deduction = totalBase.multiply(row.getBigDecimal("deductiblerate")).divide(HUNDRED, precision,
                        RoundingMode.HALF_UP);
                } else {
                    deduction = totalBase.subtract(row.getBigDecimal("e_amountbase"));
                }
                deduction = deduction.setScale(precision, RoundingMode.HALF_UP);
                row.set("curdeductibleamt", deduction);
                row.set("intercostamt", totalBase.subtract(deduction));
            }
        }
    }
}
