// Stand-in for the AR/AP module's lock write-back to payable bills: amounts that payment-side rows take from (or give back to) their source payables.
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * A bill of an org that settles by material row (parameter 1) locks on its detail rows ("lockedamt"
 * up, "unlockamt" down: the row the target row was made from, else row by row in order) and row by
 * row on its plan rows ("planlockedamt", "unplanlockamt"). Otherwise it locks on its plan rows (the
 * linked one, else in order) and spreads the amount over the detail rows by their share of the
 * bill's total with tax. The bills are saved afterwards.
 */
public class FinApLockWBServiceHelper {

    /** Where a bill keeps its lock amounts: detail entry and fields, and its total with tax. */
    static final class Layout {
        final String entity;
        final String detailEntry;
        final String lockedField;
        final String unlockField;
        final String rowTotalField;
        final String headTotalField;
        final boolean isAr;

        Layout(String entity, String detailEntry, String lockedField, String unlockField, String rowTotalField,
               String headTotalField, boolean isAr) {
            this.entity = entity;
            this.detailEntry = detailEntry;
            this.lockedField = lockedField;
            this.unlockField = unlockField;
            this.rowTotalField = rowTotalField;
            this.headTotalField = headTotalField;
            this.isAr = isAr;
        }
    }

    static final Layout AP = new Layout("ap_finapbill", "detailentry", "lockedamt", "unlockamt", "e_pricetaxtotal",
        "pricetaxtotal", false);

    /** Locks each target row's amount on its source payable. */
    public static void directWriteBack(Set<Long> finApBillIds, Map<Long, DisposerInfo> infoByTargetRow) {
        writeBack(AP, finApBillIds, infoByTargetRow, BigDecimal.ONE);
    }

    /**
     * Gives each target row's amount back to its source payable (the reverse of directWriteBack):
     * the size of the amount is given back, whichever sign the caller passes.
     */
    public static void inverseWriteBack(Set<Long> finApBillIds, Map<Long, DisposerInfo> infoByTargetRow) {
        writeBack(AP, finApBillIds, infoByTargetRow, BigDecimal.ONE.negate());
    }

    static void writeBack(Layout layout, Set<Long> billIds, Map<Long, DisposerInfo> infoByTargetRow,
                          BigDecimal direction) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(layout.entity, null,
            new QFilter[] {new QFilter("id", "in", billIds)});
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        Map<Long, Long> sourceRows = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (layout.entity.equals(link.sourceEntity) && infoByTargetRow.containsKey(link.targetEntryId)) {
                sourceRows.put(link.targetEntryId, link.sourceEntryId);
            }
        }
        for (Map.Entry<Long, DisposerInfo> entry : infoByTargetRow.entrySet()) {
            DisposerInfo info = entry.getValue();
            DynamicObject bill = billMap.get(info.getSourceId());
            if (bill == null || info.getDisposeAmt().signum() == 0) {
                continue;
            }
            Long sourceRow = sourceRows.get(entry.getKey());
            Long detailRow = findRow(bill.getDynamicObjectCollection(layout.detailEntry), sourceRow);
            Long planRow = findRow(bill.getDynamicObjectCollection("planentity"), sourceRow);
            BigDecimal amount = info.getDisposeAmt();
            if (direction.signum() < 0) {
                // Giving back moves the lock toward zero by the amount's size, whatever sign the
                // caller gives it: down on a bill with a positive total, up on a red one.
                amount = amount.abs().multiply(bill.getBigDecimal(layout.headTotalField).signum() < 0
                    ? BigDecimal.ONE : BigDecimal.ONE.negate());
            }
            lock(layout, bill, detailRow, planRow, amount);
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Locks a positive amount (or gives back a negative one) on the bill, by the settlement mode of
     * its org; detailRow and planRow name the rows to use, null for row by row.
     */
    static void lock(Layout layout, DynamicObject bill, Long detailRow, Long planRow, BigDecimal amount) {
        long orgId = bill.getLong("org.id");
        int mode = layout.isAr ? ArApHelper.getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId);
        if (mode == 1) {
            lockRows(bill.getDynamicObjectCollection(layout.detailEntry), detailRow, layout.lockedField,
                layout.unlockField, amount);
            lockRows(bill.getDynamicObjectCollection("planentity"), planRow, "planlockedamt", "unplanlockamt", amount);
        } else {
            lockRows(bill.getDynamicObjectCollection("planentity"), planRow, "planlockedamt", "unplanlockamt", amount);
            lockByShare(layout, bill, amount);
        }
    }

    /**
     * Locks on the named row, or row by row in order: each row takes what it can (its unlocked
     * amount when locking, its locked amount when giving back) and the last row takes any rest.
     */
    static void lockRows(DynamicObjectCollection rows, Long rowId, String lockedField, String unlockField,
                         BigDecimal amount) {
        if (rows.isEmpty() || amount.signum() == 0) {
            return;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (rowId == null || row.getLong("id") == rowId) {
                targets.add(row);
            }
        }
        BigDecimal rest = amount;
        for (int i = 0; i < targets.size() && rest.signum() != 0; i++) {
            DynamicObject row = targets.get(i);
            BigDecimal room = amount.signum() > 0 ? row.getBigDecimal(unlockField) : row.getBigDecimal(lockedField).negate();
            BigDecimal take = rest;
            if (i < targets.size() - 1) {
                if (room.signum() != rest.signum()) {
                    continue;
                }
                take = room.abs().compareTo(rest.abs()) < 0 ? room : rest;
            }
            add(row, lockedField, take);
            add(row, unlockField, take.negate());
            rest = rest.subtract(take);
        }
    }

    /** Spreads the amount over the detail rows with a total by their share of the head total; the last takes the rest. */
    static void lockByShare(Layout layout, DynamicObject bill, BigDecimal amount) {
        BigDecimal headTotal = bill.getBigDecimal(layout.headTotalField);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(layout.detailEntry)) {
            if (row.getBigDecimal(layout.rowTotalField).signum() != 0) {
                rows.add(row);
            }
        }
        if (rows.isEmpty() || amount.signum() == 0) {
            return;
        }
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        int scale = baseCurrency == null || !baseCurrency.containsProperty("amtprecision") ? 2
            : baseCurrency.getInt("amtprecision");
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal take = rest;
            if (i < rows.size() - 1 && headTotal.signum() != 0) {
                take = amount.multiply(row.getBigDecimal(layout.rowTotalField)).divide(headTotal, scale,
                    RoundingMode.HALF_UP);
            }
            add(row, layout.lockedField, take);
            add(row, layout.unlockField, take.negate());
            rest = rest.subtract(take);
        }
    }

    /** The id of the row among the rows, or null when it is not one of them. */
    static Long findRow(DynamicObjectCollection rows, Long rowId) {
        if (rowId == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (row.getLong("id") == rowId) {
                return rowId;
            }
        }
        return null;
    }

    private static void add(DynamicObject row, String field, BigDecimal amount) {
        row.set(field, row.getBigDecimal(field).add(amount));
    }
}
