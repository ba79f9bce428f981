// Stand-in for the AR/AP module's lists of a counterparty's bank accounts: the "entry_bank" rows (bankaccount, bank, isdefault_bank) of a supplier or customer, and the list that lets the user pick one of them (picked rows name the counterparty and the bank row).
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicListHelper {

    /**
     * The bank rows of the counterparty of the type ("bd_supplier" or "bd_customer"); null when it
     * is missing or has none.
     */
    public static DynamicObjectCollection getBankCollInfo(Object pk, String asstactType) {
        if (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType)) {
            return null;
        }
        DynamicObject asstact = BusinessDataServiceHelper.loadSingle(pk, asstactType);
        if (asstact == null || asstact.getDynamicObjectCollection("entry_bank").isEmpty()) {
            return null;
        }
        return asstact.getDynamicObjectCollection("entry_bank");
    }

    /** The list of the supplier's bank rows to pick one from. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        return bankList("bd_supplier", pk);
    }

    /** The list of the customer's bank rows to pick one from. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        return bankList("bd_customer", pk);
    }

    private static ListShowParameter bankList(String entity, Object pk) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entrykey", "entry_bank");
        parameter.getListFilterParameter().setFilter(new QFilter("id", "=", pk));
        return parameter;
    }
}
