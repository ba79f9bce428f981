// Stand-in for the AR/AP module's factory of financial bill services: the coordination and write-off services of payables.
package kd.fi.arapcommon.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.fin.FinWoffService;

public class FinBillFactory {

    /** The coordination service of financial payables; the receivable one (isAr) is not part of this module. */
    public static FinCoordinationService getCoordinationService(boolean isAr) {
        refuseAr(isAr);
        return new FinCoordinationService();
    }

    /** The write-off service of financial payables; the receivable one (isAr) is not part of this module. */
    public static FinWoffService getWoffService(boolean isAr) {
        refuseAr(isAr);
        return new FinWoffService();
    }

    private static void refuseAr(boolean isAr) {
        if (isAr) {
            throw new KDBizException(ResManager.loadKDString("应收单据服务不在本模块中。", "FinBillFactory_0", "fi-arapcommon"));
        }
    }
}
