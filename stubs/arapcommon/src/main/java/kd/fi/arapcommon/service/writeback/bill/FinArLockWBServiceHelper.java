// Stand-in for the AR/AP module's lock write-back to receivable bills: amounts that payment-side rows take from (or give back to) their source receivables.
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Works like FinApLockWBServiceHelper on "ar_finarbill": detail rows of "entry" with "e_lockedamt",
 * "e_unlockamt" and "e_recamount", head total "recamount", the mode of parameter ar_003.
 */
public class FinArLockWBServiceHelper {

    private static final FinApLockWBServiceHelper.Layout AR = new FinApLockWBServiceHelper.Layout("ar_finarbill",
        "entry", "e_lockedamt", "e_unlockamt", "e_recamount", "recamount", true);

    /** Locks each target row's amount on its source receivable. */
    public static void directWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> infoByTargetRow) {
        FinApLockWBServiceHelper.writeBack(AR, finArBillIds, infoByTargetRow, BigDecimal.ONE);
    }

    /** Gives each target row's amount back to its source receivable, by its size as on a payable. */
    public static void inverseWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> infoByTargetRow) {
        FinApLockWBServiceHelper.writeBack(AR, finArBillIds, infoByTargetRow, BigDecimal.ONE.negate());
    }
}
