// Stand-in for the AR/AP module's copy of a payable's invoicing and delivering suppliers from its rows to its head.
package kd.fi.arapcommon.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PushApSetSupplierFiledHelper {

    /**
     * Sets the head's "invoicesupplierid" and "deliversupplierid" to the e_invoicesupplierid and
     * e_deliversupplierid its rows share ("detailentry" rows of a financial bill when isFin,
     * "entry" rows otherwise); a head field is cleared when the rows differ or have none.
     */
    public static void setInvoiceType(DynamicObject[] bills, boolean isFin) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(isFin ? "detailentry" : "entry");
            bill.set("invoicesupplierid", shared(rows, "e_invoicesupplierid"));
            bill.set("deliversupplierid", shared(rows, "e_deliversupplierid"));
        }
    }

    private static DynamicObject shared(DynamicObjectCollection rows, String field) {
        DynamicObject shared = null;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject value = rows.get(i).getDynamicObject(field);
            if (i == 0) {
                shared = value;
            } else if (shared == null || value == null || !Objects.equals(shared.getPkValue(), value.getPkValue())) {
                return null;
            }
        }
        return shared;
    }
}
