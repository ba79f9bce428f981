// Stand-in for the AR/AP module's counterparty helper: bank details of a supplier or customer (its "entry_bank" rows).
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AsstactHelper {

    /**
     * Copies the counterparty's default bank row (the first row when none is marked default) to
     * the target: the account number into accountField and the bank into bankField. Nothing
     * happens for a missing counterparty, one that is not a supplier or customer, or one without
     * bank rows.
     */
    public static void setAccountBankField(DynamicObject asstact, DynamicObject target, String accountField,
                                           String bankField) {
        if (asstact == null) {
            return;
        }
        String entity = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(entity) && !"bd_customer".equals(entity)) {
            return;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(asstact.getPkValue(), entity);
        if (stored == null) {
            return;
        }
        DynamicObject chosen = null;
        for (DynamicObject row : stored.getDynamicObjectCollection("entry_bank")) {
            if (chosen == null || row.getBoolean("isdefault_bank") && !chosen.getBoolean("isdefault_bank")) {
                chosen = row;
            }
        }
        if (chosen != null) {
            target.set(accountField, chosen.getString("bankaccount"));
            target.set(bankField, chosen.getDynamicObject("bank"));
        }
    }
}
