// Stand-in for the AR/AP module's amount precision of a payable invoice: its amounts rounded to the precision of their currency before it is stored.
package kd.fi.arapcommon.helper;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ArapAmountPropHelper {

    /** Head amounts in the invoice currency. */
    private static final List<String> HEAD_AMOUNTS = Arrays.asList("amount", "tax", "pricetaxtotal", "unrelatedamt",
        "unmatchamt");
    /** Head amounts in the base currency. */
    private static final List<String> HEAD_LOCAL_AMOUNTS = Arrays.asList("amountbase", "pricetaxtotalbase");
    /** Row amounts in the invoice currency. */
    private static final List<String> ROW_AMOUNTS = Arrays.asList("e_amount", "e_tax", "e_pricetaxtotal", "discountamt",
        "e_relatedamt", "e_unrelatedamt", "e_unmatchamt");
    /** Row amounts in the base currency. */
    private static final List<String> ROW_LOCAL_AMOUNTS = Arrays.asList("e_amountbase", "e_pricetaxtotalbase",
        "discountlocalamt");

    /**
     * Rounds (half up) the amounts the invoice holds, on its head and its "entry" rows, to the
     * "amtprecision" of the invoice "currency", and the base-currency amounts to that of its
     * "basecurrency". Amounts not set stay unset; without a currency they stay as they are.
     */
    public static void setPrecision(DynamicObject bill) {
        Integer precision = precision(bill.getDynamicObject("currency"));
        Integer localPrecision = precision(bill.getDynamicObject("basecurrency"));
        round(bill, HEAD_AMOUNTS, precision);
        round(bill, HEAD_LOCAL_AMOUNTS, localPrecision);
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            round(row, ROW_AMOUNTS, precision);
            round(row, ROW_LOCAL_AMOUNTS, localPrecision);
        }
    }

    private static Integer precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? null : currency.getInt("amtprecision");
    }

    private static void round(DynamicObject data, List<String> fields, Integer precision) {
        if (precision == null) {
            return;
        }
        for (String field : fields) {
            if (data.valueNames().contains(field) && data.get(field) != null) {
                data.set(field, data.getBigDecimal(field).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }
}
