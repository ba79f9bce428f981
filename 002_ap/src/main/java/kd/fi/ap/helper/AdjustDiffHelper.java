/*
 * Deprecated helper for bill difference adjustment. It keeps only method signatures: every method,
 * static or not, throws KDBizException with "not support" as soon as it is called. So no bill is
 * read or changed here and no value is ever returned.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

@Deprecated
public class AdjustDiffHelper {
    /**
     * Throws before touching its arguments, so null, empty or valid input all give the same
     * exception.
     */
    public void autoDiff(DynamicObject[] bills, String operation) {
        throw new KDBizException("not support");
    }

    public boolean countRange(DynamicObject bill, BigDecimal parameterRange) {
        throw new KDBizException("not support");
    }


    public void adjustDiff(DynamicObject bill) {
        throw new KDBizException("not support");
    }

    public void adjustDiffReturn(DynamicObject[] bills) {
        throw new KDBizException("not support");
    }

    public DynamicObject getAdjustRow(DynamicObjectCollection detailentry, BigDecimal priceTaxTotalSum) {
        throw new KDBizException("not support");
    }

    public void deductFinBillAmt(BigDecimal deductAmt, DynamicObject bill) {
        throw new KDBizException("not support");
    }

    /**
     * The static form fails the same way; no instance is involved.
     */
    public static boolean isNegativeRow(BigDecimal deductAmt, BigDecimal uninvoiceAmt) {
        throw new KDBizException("not support");
    }

    public void afterDiffValidator(DynamicObject bill) {
        throw new KDBizException("not support");
    }

    public DynamicObject baseCal(DynamicObject bill, DynamicObject diffEntry) {
        throw new KDBizException("not support");
    }
}
