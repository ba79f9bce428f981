// Stand-in for the cost application's voucher write-back (fi cal VoucherWriteBackService: batchFiApWriteBack), marking the payables in the host's store as written back.
package kd.fi.cal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherWriteBackService {

    /**
     * Each payable ("ap_finapbill") named in the map's values gets the voucher operation
     * ("voucherop") and the voucher of its key ("voucherentry"); a payable that is not stored
     * refuses the whole call.
     */
    public void batchFiApWriteBack(String operation, Map<Long, Set<Long>> map, Map<Long, String> voucherMap) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            for (Long billId : entry.getValue()) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill");
                if (bill == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("财务应付单%s不存在，不能回写凭证。",
                        "VoucherWriteBackService_0", "fi-cal-business"), billId));
                }
                bill.set("voucherop", operation);
                bill.set("voucherentry", voucherMap.get(entry.getKey()));
                bills.add(bill);
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }
}
