// Stand-in for the AR/AP module's hold of a payable's premium (retention) amount: the amount is locked on the payable so a settlement cannot use it, and unlocked again.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The caller loads the payable with the lock write-back fields and saves it afterwards. The
 * retention is held from the end of the bill: the detail rows ("lockedamt", "unlockamt") and the
 * plan rows ("planlockedamt", "unplanlockamt") are taken from the last row backwards.
 */
public class FinApExitPremiumWBServiceHelper {

    /** Locks the amount: each row from the last takes at most its unlocked amount of the same sign. */
    public static void occupy(DynamicObject finApBill, BigDecimal amount) {
        move(rows(finApBill, "detailentry"), "unlockamt", "lockedamt", amount);
        move(rows(finApBill, "planentity"), "unplanlockamt", "planlockedamt", amount);
    }

    /** Unlocks the amount again: each row from the last gives back at most its locked amount of the same sign. */
    public static void release(DynamicObject finApBill, BigDecimal amount) {
        move(rows(finApBill, "detailentry"), "lockedamt", "unlockamt", amount);
        move(rows(finApBill, "planentity"), "planlockedamt", "unplanlockamt", amount);
    }

    private static List<DynamicObject> rows(DynamicObject bill, String entry) {
        List<DynamicObject> rows = new ArrayList<>(bill.getDynamicObjectCollection(entry));
        Collections.reverse(rows);
        return rows;
    }

    /** Moves up to the amount from one field to the other, row by row while some is left. */
    private static void move(List<DynamicObject> rows, String fromField, String toField, BigDecimal amount) {
        BigDecimal rest = amount == null ? BigDecimal.ZERO : amount;
        for (DynamicObject row : rows) {
            if (rest.signum() == 0) {
                return;
            }
            BigDecimal room = row.getBigDecimal(fromField);
            if (room.signum() == 0 || room.signum() != rest.signum()) {
                continue;
            }
            BigDecimal take = room.abs().compareTo(rest.abs()) < 0 ? room : rest;
            row.set(fromField, room.subtract(take));
            row.set(toField, row.getBigDecimal(toField).add(take));
            rest = rest.subtract(take);
        }
    }
}
