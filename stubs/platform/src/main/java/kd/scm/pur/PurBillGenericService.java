// Stand-in for the purchasing application's generic bill service (scm pur IBillGenericService: isCQConfig, pushBillToPurPayApply), on its setting and purchase payment requests in the host's store.
package kd.scm.pur;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The purchasing setting is a "pur_setting" object whose "cqconfig" says whether suppliers
 * collaborate on payments; a purchase payment request is a "pur_payapply" object.
 */
public class PurBillGenericService {

    /** Whether a stored purchasing setting has the collaboration on; off when none is stored. */
    public Boolean isCQConfig() {
        return QueryServiceHelper.exists("pur_setting", new QFilter[] {new QFilter("cqconfig", "=", Boolean.TRUE)});
    }

    /**
     * Stores a purchase payment request made from the rows ("entryids") of the payment
     * application ("id"): its org, source bill and, per row, the supplier and the approved amount.
     */
    public void pushBillToPurPayApply(Map<String, Object> param) {
        DynamicObject payApply = BusinessDataServiceHelper.loadSingle(param.get("id"), "ap_payapply");
        List<?> entryIds = (List<?>) param.get("entryids");
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject("pur_payapply");
        request.set("billstatus", "A");
        request.set("org", payApply.get("settleorg"));
        request.set("srcbillid", payApply.getLong("id"));
        request.set("srcbillno", payApply.getString("billno"));
        DynamicObjectCollection rows = request.getDynamicObjectCollection("entry");
        for (DynamicObject entry : payApply.getDynamicObjectCollection("entry")) {
            if (entryIds.contains(entry.getLong("id"))) {
                DynamicObject row = rows.addNew();
                row.set("srcentryid", entry.getLong("id"));
                row.set("supplier", entry.get("e_asstact"));
                row.set("applyamount", entry.getBigDecimal("e_approvedamt"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {request});
    }
}
