// Stand-in for the AR/AP module's settlement service helper: takes bills for settlement until the current transaction ends.
package kd.fi.arapcommon.service.helper;

import java.util.Set;

import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public class CommonSettleServiceHelper {

    /**
     * Takes the bills of the entity for settlement until the current transaction ends, so no other
     * settlement works on them meanwhile; refused when another one holds any of them. isAuto tells
     * an automatic settlement (started by the system) from one a user started.
     */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean isAuto) {
        ConcurrencyCtrlUtil.addCtrlInTX(entity, isAuto ? "autosettle" : "settle", billIds);
    }
}
