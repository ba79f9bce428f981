package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.ApInvDeleteParam;

/**
 * Deletes invoice rows ("inventry") from financial payables and gives the invoices back what the
 * rows used of them: each deleted row's used amount ("i_usedamt") returns to its invoice's
 * unrelated amount ("unrelatedamt"). The stored payables lose the rows; bills given from a screen
 * (by view) lose them as well, so the screen shows them gone.
 */
public class ApDeleteInvEntryService {

    private ApInvDeleteParam delParam = new ApInvDeleteParam();

    public void initDelParam(ApInvDeleteParam delParam) {
        this.delParam = delParam;
    }

    /** Deletes the rows of the parameter's invoices ("invid" in delRowIds) from the bills. */
    public void delApInvEntrys(DynamicObject[] bills) {
        Set<Long> invoiceIds = delParam.getDelRowIds();
        if (bills == null || bills.length == 0 || invoiceIds == null || invoiceIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> released = new HashMap<>();
        List<DynamicObject> storedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
            if (stored != null) {
                removeRows(stored.getDynamicObjectCollection("inventry"), invoiceIds, released);
                storedBills.add(stored);
            }
            if (delParam.isByView() || stored == null) {
                removeRows(bill.getDynamicObjectCollection("inventry"), invoiceIds, stored == null ? released : null);
            }
        }
        if (!storedBills.isEmpty()) {
            SaveServiceHelper.update(storedBills.toArray(new DynamicObject[0]));
        }
        if (released.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt",
            new QFilter[] {new QFilter("id", "in", released.keySet())});
        for (DynamicObject invoice : invoices) {
            invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(released.get(invoice.getLong("id"))));
        }
        if (invoices.length > 0) {
            SaveServiceHelper.update(invoices);
        }
    }

    private static void removeRows(DynamicObjectCollection rows, Set<Long> invoiceIds, Map<Long, BigDecimal> released) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            long invoiceId = row.getLong("invid");
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            if (released != null) {
                released.merge(invoiceId, row.getBigDecimal("i_usedamt"), BigDecimal::add);
            }
            rows.remove(i);
        }
    }
}
