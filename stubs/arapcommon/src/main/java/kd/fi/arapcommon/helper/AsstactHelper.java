// Stand-in for the AR/AP module's counterparty helper: bank details and settlement type ("settlementtypeid") of a supplier or customer (its "entry_bank" rows: bankaccount, bank, isdefault_bank), and the payee account picker of a bill screen.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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

    /**
     * The counterparty's default bank row (the first when none is marked default) and settlement
     * type: "account" (the account number), "bebank" (the bank) and "settlementtypeid"; empty
     * values for a counterparty that is not a stored supplier or customer or has no bank rows.
     */
    public static Map<Object, Object> getaccbebankMap(DynamicObject asstact) {
        Map<Object, Object> map = new HashMap<>(4);
        map.put("account", null);
        map.put("bebank", null);
        map.put("settlementtypeid", null);
        if (asstact == null) {
            return map;
        }
        String entity = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(entity) && !"bd_customer".equals(entity)) {
            return map;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(asstact.getPkValue(), entity);
        if (stored == null) {
            return map;
        }
        map.put("settlementtypeid", stored.getDynamicObject("settlementtypeid"));
        DynamicObject chosen = null;
        for (DynamicObject row : stored.getDynamicObjectCollection("entry_bank")) {
            if (chosen == null || row.getBoolean("isdefault_bank") && !chosen.getBoolean("isdefault_bank")) {
                chosen = row;
            }
        }
        if (chosen != null) {
            map.put("account", chosen.getString("bankaccount"));
            map.put("bebank", chosen.getDynamicObject("bank"));
        }
        return map;
    }

    /**
     * Shows the bank accounts to pick the payee account from: the bank rows ("entry_bank") of the
     * supplier or customer, the payee records ("er_payeer") of an employee ("bos_user"), else the
     * bank accounts ("bd_accountbanks") of the counterparty's org; the pick comes back to the
     * plug-in as the closed call back "assaccount". Nothing is shown without a counterparty.
     */
    public static void assacctShowF7(DynamicObject asstact, IFormView view, String pluginName) {
        if (asstact == null) {
            return;
        }
        String entity = asstact.getDataEntityType().getName();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("bd_supplier".equals(entity) || "bd_customer".equals(entity)) {
            parameter.setBillFormId(entity);
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", asstact.getPkValue()));
        } else if ("bos_user".equals(entity)) {
            parameter.setBillFormId("er_payeer");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("payer", "=", asstact.getPkValue()));
        } else {
            parameter.setBillFormId("bd_accountbanks");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("company", "=", asstact.getPkValue()));
        }
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "assaccount"));
        view.showForm(parameter);
    }
}
