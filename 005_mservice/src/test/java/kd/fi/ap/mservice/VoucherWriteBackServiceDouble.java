package kd.fi.ap.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test-only double of the cost application's voucher write-back (biz.fi.cal.VoucherWriteBackService):
 * marks each payable in the map as written back by the voucher operation, and refuses a payable it
 * cannot find.
 */
public class VoucherWriteBackServiceDouble {

    public void batchFiApWriteBack(String operation, Map<Long, Set<Long>> map, Map<Long, String> voucherMap) {
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            for (Long billId : entry.getValue()) {
                if (Store.get("ap_finapbill", billId) == null) {
                    throw new KDBizException("no payable " + billId);
                }
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill");
                bill.set("voucherop", operation);
                bill.set("voucherentry", voucherMap.get(entry.getKey()));
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
        }
    }
}
