// Stand-in for the AR/AP module's opening reconciliation (a plain stand-in): for an org's init record ("ap_init", "ar_init" when isAr) it totals the org's opening financial bills ("ap_finapbill" / "ar_finarbill" with isperiod set) by currency and shows them in the modal reconciliation form ("ap_initreconciliation" / "ar_initreconciliation").
package kd.fi.arapcommon.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitServiceHelper {

    /**
     * Shows the reconciliation of the init record with the key, or of the view's own record when
     * the key is null: its org, and per currency ("currency", the currency's number) the count
     * ("billcount") and price-tax total ("amount") of the org's opening financial bills.
     */
    public static void reconciliation(boolean isAr, IFormView view, Object initPk) {
        DynamicObject init = initPk == null ? view.getModel().getDataEntity()
            : BusinessDataServiceHelper.loadSingle(initPk, isAr ? "ar_init" : "ap_init");
        if (init == null) {
            return;
        }
        Object orgId = init.getDynamicObject("org") == null ? null : init.getDynamicObject("org").getPkValue();
        Map<String, Map<String, Object>> byCurrency = new LinkedHashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query(isAr ? "ar_finarbill" : "ap_finapbill",
            "currency.number as currency,pricetaxtotal", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("isperiod", "=", Boolean.TRUE)}, "currency.number")) {
            Map<String, Object> row = byCurrency.computeIfAbsent(bill.getString("currency"), currency -> {
                Map<String, Object> newRow = new LinkedHashMap<>();
                newRow.put("currency", currency);
                newRow.put("billcount", 0);
                newRow.put("amount", BigDecimal.ZERO);
                return newRow;
            });
            row.put("billcount", (Integer) row.get("billcount") + 1);
            row.put("amount", ((BigDecimal) row.get("amount")).add(bill.getBigDecimal("pricetaxtotal")));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(isAr ? "ar_initreconciliation" : "ap_initreconciliation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("org", orgId);
        List<Map<String, Object>> rows = new ArrayList<>(byCurrency.values());
        parameter.setCustomParam("balances", rows);
        view.showForm(parameter);
    }
}
