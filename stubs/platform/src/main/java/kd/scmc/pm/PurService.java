// Stand-in for the supply chain's purchase service (scmc pm PurService: WbJoinAmount), writing the joined payment amounts onto the purchase orders (pm_purorderbill) in the host's store.
package kd.scmc.pm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurService {

    /** Adds each row's "joinamount" to the "joinamount" of the order ("mainbillid") row ("mainbillentryid") it names. */
    public void WbJoinAmount(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(row.get("mainbillid"), "pm_purorderbill");
            if (order == null) {
                continue;
            }
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                if (row.get("mainbillentryid").equals(entry.getLong("id"))) {
                    entry.set("joinamount", entry.getBigDecimal("joinamount").add((BigDecimal) row.get("joinamount")));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {order});
        }
    }
}
