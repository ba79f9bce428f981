/*
 * Spreads a lock amount across a payable's payment-plan rows, changing the bill in memory.
 * saveDispose walks the rows in order, takes from each row's unlocked amount in the lock's sign,
 * and puts any leftover on the last row. lock moves one amount between a row's two fields.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应付单付款计划行的锁定金额处理：把按明细锁定的金额分摊到付款计划行上
 */
public class PlanEntryDisposer {

    private static final Log logger = LogFactory.getLog(PlanEntryDisposer.class);

    /**
     * 保存时锁定：按计划行顺序，依次占用各行的未锁定金额，直到锁定金额分摊完。
     * 例：计划行未锁定金额 60、70，锁定 100，则第一行锁定 60，第二行锁定 40。
     * 计划行都已占满仍有余额时，余额记到最后一行，使计划行锁定金额合计等于明细锁定金额合计。
     * 只改传入的单据，不保存。
     * @param finApBill 源应付单，需含付款计划行的 planlockedamt、unplanlockamt
     * @param disposeAmount 本次锁定金额，红字单据为负数
     */
    public void saveDispose(DynamicObject finApBill, BigDecimal disposeAmount) {
        if (finApBill == null || disposeAmount == null || disposeAmount.signum() == 0) {
            return;
        }
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        // Without plan rows there would be no last row to take a leftover, so the method returns
        // here.
        if (planEntries.isEmpty()) {
            return;
        }
        BigDecimal remainAmt = disposeAmount;
        for (DynamicObject planEntry : planEntries) {
            BigDecimal unLockAmt = planEntry.getBigDecimal("unplanlockamt");
            // Rows with nothing left to lock, or whose amount runs the other way, take no share.
            if (unLockAmt.signum() == 0 || unLockAmt.signum() != remainAmt.signum()) {
                continue;
            }
            // Both values share a sign at this point, so the smaller in size is locked. For
            // example, a red bill locking -50 against a row's -30 locks -30 and carries -20 on to
            // the next row.
            BigDecimal curLockAmt = remainAmt.abs().compareTo(unLockAmt.abs()) > 0 ? unLockAmt : remainAmt;
            lock(planEntry, curLockAmt);
            remainAmt = remainAmt.subtract(curLockAmt);
            // Once everything is placed, later rows and the leftover step stay untouched.
            if (remainAmt.signum() == 0) {
                return;
            }
        }
        logger.info("PlanEntryDisposer.saveDispose: bill " + finApBill.getPkValue() + " locks " + remainAmt + " more than its plan rows leave unlocked");
        // The leftover can push the last row's unlocked amount past zero, for example below zero
        // on a positive lock.
        lock(planEntries.get(planEntries.size() - 1), remainAmt);
    }

    /**
     * 计划行已锁定金额增加、未锁定金额减少同一金额
     */
    private void lock(DynamicObject planEntry, BigDecimal lockAmt) {
        // Each call leaves the sum of planlockedamt and unplanlockamt unchanged.
        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(lockAmt));
        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(lockAmt));
    }
}
