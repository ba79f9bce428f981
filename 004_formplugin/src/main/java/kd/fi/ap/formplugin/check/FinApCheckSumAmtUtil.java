/*
 * Adds up one BigDecimal field across a list of rows, starting from zero, so an empty list yields
 * BigDecimal.ZERO. FinApPurQtyDataCheck uses it to total downstream quantities.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FinApCheckSumAmtUtil {

    public static BigDecimal sumAmt(List<DynamicObject> tarBills, String filedName){
        BigDecimal sumAmt = BigDecimal.ZERO;
        for (DynamicObject tarBill : tarBills) {
            sumAmt = sumAmt.add(tarBill.getBigDecimal(filedName));
        }
        return sumAmt;
    }
}
