// Stand-in for the AR/AP module's follow-up of payables made from expense bills: the expense bills learn how far their payables are settled.
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;

public class PaySettle4ScmcHelper {

    /**
     * Each payable's source expense bills (the "sourcebilltype" entity, the "e_sourcebillid" of its
     * detail rows) get the payable's "settlestatus" in their "apsettlestatus" when isSettle, and
     * "unsettle" when the settlement is undone. The expense bills are saved; ones that are gone are
     * left out.
     */
    public static void disposeFeeBill(List<DynamicObject> apBills, boolean isSettle) {
        Map<String, DynamicObject> feeBills = new LinkedHashMap<>();
        for (DynamicObject apBill : apBills) {
            String feeEntity = apBill.getString("sourcebilltype");
            if (feeEntity.isEmpty()) {
                continue;
            }
            String status = isSettle ? apBill.getString("settlestatus") : APSettleStatusEnum.UNSETTLE.getValue();
            for (DynamicObject row : apBill.getDynamicObjectCollection("detailentry")) {
                long feeBillId = row.getLong("e_sourcebillid");
                if (feeBillId == 0L) {
                    continue;
                }
                DynamicObject feeBill = feeBills.computeIfAbsent(feeEntity + "#" + feeBillId,
                    key -> BusinessDataServiceHelper.loadSingle(feeBillId, feeEntity));
                if (feeBill != null) {
                    feeBill.set("apsettlestatus", status);
                }
            }
        }
        if (!feeBills.isEmpty()) {
            SaveServiceHelper.save(feeBills.values().toArray(new DynamicObject[0]));
        }
    }
}
