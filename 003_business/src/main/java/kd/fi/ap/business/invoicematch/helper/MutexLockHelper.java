package kd.fi.ap.business.invoicematch.helper;

import java.util.Collection;

/**
 * 收票匹配的互斥锁
 */
public class MutexLockHelper {

    /**
     * 释放本操作持有的单据互斥锁，其他操作的锁保持不变
     *
     * @param entity 单据标识
     * @param pks 单据主键
     * @param operationKey 持锁的操作，如 invoicematch
     */
    public static void batchRelease(String entity, Collection<?> pks, String operationKey) {
        // The fully qualified name is needed because this class has the same simple name as the
        // arapcommon helper it calls.
        kd.fi.arapcommon.helper.MutexLockHelper.batchRelease(entity, pks, operationKey);
    }
}
