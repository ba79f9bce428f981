package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.ApInvDeleteParam;

/**
 * Deletes invoice rows ("inventry") from financial payables and gives back what the rows used:
 * each deleted row's used amount ("i_usedamt") returns to its invoice's unrelated amount
 * ("unrelatedamt", and its rows' "e_unrelatedamt") and to the payable's uninvoiced amount
 * ("uninvoicedamt", and its detail rows' "e_uninvoicedamt"); the invoices' payable rows
 * ("finentry") of these payables go. The stored payables lose the rows; bills given from a screen
 * (by view) lose them as well, so the screen shows them gone.
 */
public class ApDeleteInvEntryService {

    /**
     * Replaced by initDelParam; delApInvEntrys reads the rows to delete from whichever parameter
     * was set last.
     */
    private ApInvDeleteParam delParam = new ApInvDeleteParam();

    public void initDelParam(ApInvDeleteParam delParam) {
        this.delParam = delParam;
    }

    /** Deletes the rows of the parameter's invoices ("invid" in delRowIds) from the bills. */
    public void delApInvEntrys(DynamicObject[] bills) {
        Set<Long> invoiceIds = delParam.getDelRowIds();
        // With no bills or no invoice ids, nothing is loaded, changed or saved.
        if (bills == null || bills.length == 0 || invoiceIds == null || invoiceIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> released = new HashMap<>();
        Set<Long> billIds = new HashSet<>();
        List<DynamicObject> storedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
            if (stored != null) {
                // The stored copy fills released, so each removed row returns its used amount to
                // the invoice once.
                giveBack(stored, removeRows(stored.getDynamicObjectCollection("inventry"), invoiceIds, released));
                storedBills.add(stored);
            }
            // A bill that cannot be loaded is changed only as given, and its rows then fill
            // released instead.
            if (delParam.isByView() || stored == null) {
                // When a stored copy exists, the screen bill passes null, so its rows are not
                // counted twice for the invoices.
                giveBack(bill, removeRows(bill.getDynamicObjectCollection("inventry"), invoiceIds, stored == null ? released : null));
            }
            billIds.add(bill.getLong("id"));
        }
        if (!storedBills.isEmpty()) {
            // Only stored copies are saved; bills given by view are changed in memory only.
            SaveServiceHelper.update(storedBills.toArray(new DynamicObject[0]));
        }
        if (released.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,entry.e_relatedamt,entry.e_unrelatedamt,finentry.finid",
            new QFilter[] {new QFilter("id", "in", released.keySet())});
        for (DynamicObject invoice : invoices) {
            // Never null here, because the invoices were loaded by released's keys.
            BigDecimal amount = released.get(invoice.getLong("id"));
            invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(amount));
            InvoiceHelper.moveAmount(invoice.getDynamicObjectCollection("entry"), amount, "e_relatedamt", "e_unrelatedamt");
            // Drops the invoice's payable rows for every bill in this call, not only for the bills
            // that held rows of that invoice.
            invoice.getDynamicObjectCollection("finentry").removeIf(row -> billIds.contains(row.getLong("finid")));
        }
        if (invoices.length > 0) {
            SaveServiceHelper.update(invoices);
        }
    }

    private static void giveBack(DynamicObject bill, BigDecimal amount) {
        bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(amount));
        InvoiceHelper.moveAmount(bill.getDynamicObjectCollection("detailentry"), amount, "e_invoicedamt", "e_uninvoicedamt");
    }

    private static BigDecimal removeRows(DynamicObjectCollection rows, Set<Long> invoiceIds, Map<Long, BigDecimal> released) {
        BigDecimal removed = BigDecimal.ZERO;
        // Runs backwards so that removing row i leaves the rows still to visit at their indexes.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            long invoiceId = row.getLong("invid");
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            if (released != null) {
                released.merge(invoiceId, row.getBigDecimal("i_usedamt"), BigDecimal::add);
            }
            // Counted whether or not released is given, so the bill's uninvoiced amount always
            // gets it back.
            removed = removed.add(row.getBigDecimal("i_usedamt"));
            rows.remove(i);
        }
        return removed;
    }
}
