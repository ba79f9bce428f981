// Stand-in for the AR/AP module's former write-off of estimated payables by financial payables, run in one step over the financial payables.
package kd.fi.arapcommon.service.fin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.bus.ApWoffService;

public class FinWoffService {

    /**
     * Writes off the business payables the financial payables were made from, as ApWoffService
     * does (finds what they take over, then makes the write-off bills).
     */
    public void genWoffBill(DynamicObject[] finBills) {
        ApWoffService woffService = new ApWoffService();
        if (!woffService.initWoffDetailInfo(finBills).isEmpty()) {
            woffService.genWoffBill();
        }
    }
}
