// Stand-in for the AR/AP module's write-back of a payable transfer: the new payables lock their amounts on the source payables they were made from.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApTransferWBFinBillServiceHelper {

    /**
     * Each detail row of the transfer bills locks its "e_pricetaxtotal" on its source row
     * (e_sourcebillid, e_sourcebillentryid): "lockedamt" up and "unlockamt" down. Plan rows that
     * name a source plan row (p_sourcebillid, p_sourcebillentryid) lock their "planpricetax" on
     * it ("planlockedamt" up, "unplanlockamt" down); otherwise each source bill's plan rows lock,
     * row by row in order, what its detail rows gave. The source bills are saved.
     */
    public static void directWriteBack(DynamicObject[] srcFinBills, List<DynamicObject> transferBills) {
        Map<Long, DynamicObject> sources = new HashMap<>(srcFinBills.length);
        for (DynamicObject source : srcFinBills) {
            sources.put(source.getLong("id"), source);
        }
        for (DynamicObject transferBill : transferBills) {
            Map<Long, BigDecimal> lockedBySource = new LinkedHashMap<>();
            for (DynamicObject row : transferBill.getDynamicObjectCollection("detailentry")) {
                DynamicObject source = sources.get(row.getLong("e_sourcebillid"));
                if (source == null) {
                    continue;
                }
                BigDecimal amount = row.getBigDecimal("e_pricetaxtotal");
                lock(source.getDynamicObjectCollection("detailentry"), row.getLong("e_sourcebillentryid"), "lockedamt",
                    "unlockamt", amount);
                lockedBySource.merge(source.getLong("id"), amount, BigDecimal::add);
            }
            boolean planRowsNamed = false;
            for (DynamicObject plan : transferBill.getDynamicObjectCollection("planentity")) {
                DynamicObject source = sources.get(plan.getLong("p_sourcebillid"));
                long sourcePlanId = plan.getLong("p_sourcebillentryid");
                if (source == null || sourcePlanId == 0L) {
                    continue;
                }
                planRowsNamed = true;
                lock(source.getDynamicObjectCollection("planentity"), sourcePlanId, "planlockedamt", "unplanlockamt",
                    plan.getBigDecimal("planpricetax"));
            }
            if (!planRowsNamed) {
                for (Map.Entry<Long, BigDecimal> locked : lockedBySource.entrySet()) {
                    lock(sources.get(locked.getKey()).getDynamicObjectCollection("planentity"), 0L, "planlockedamt",
                        "unplanlockamt", locked.getValue());
                }
            }
        }
        SaveServiceHelper.save(srcFinBills);
    }

    /**
     * Locks on the row with the id when there is one; otherwise row by row in order, each row
     * taking at most its unlocked amount and the last row any rest.
     */
    private static void lock(DynamicObjectCollection rows, long rowId, String lockedField, String unlockField,
                             BigDecimal amount) {
        if (rows.isEmpty() || amount.signum() == 0) {
            return;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getLong("id") == rowId) {
                targets.add(row);
            }
        }
        if (targets.isEmpty()) {
            targets.addAll(rows);
        }
        BigDecimal rest = amount;
        for (int i = 0; i < targets.size() && rest.signum() != 0; i++) {
            DynamicObject row = targets.get(i);
            BigDecimal take = rest;
            if (i < targets.size() - 1) {
                BigDecimal room = row.getBigDecimal(unlockField);
                if (room.signum() != rest.signum()) {
                    continue;
                }
                take = room.abs().compareTo(rest.abs()) < 0 ? room : rest;
            }
            row.set(lockedField, row.getBigDecimal(lockedField).add(take));
            row.set(unlockField, row.getBigDecimal(unlockField).subtract(take));
            rest = rest.subtract(take);
        }
    }
}
