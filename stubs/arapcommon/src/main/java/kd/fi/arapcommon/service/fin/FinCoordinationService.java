// Stand-in for the AR/AP module's coordination of financial payables with internal partners: a payable to a supplier that is an internal company is handed to the coordination compensating service, which makes the partner's receivable.
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class FinCoordinationService {

    /**
     * The payables whose counterparty ("asstact") is an internal company ("internal_company" set),
     * leaving out those that are themselves coordinated from a receivable ("relationpay" with
     * source "ar_finarbill"), are registered for the compensating service "CoordAndPrepaidECService"
     * (business "ap_coordination_push", sub-business "coordination_push") with the parameter
     * "coordinationPks" (their ids) and "entityKey" "ap_finapbill"; it runs once the transaction
     * commits.
     */
    public void kdtxCoordination(DynamicObject[] finBills) {
        List<Object> ids = new ArrayList<>(finBills.length);
        for (DynamicObject bill : finBills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            boolean coordinated = bill.getBoolean("relationpay") && "ar_finarbill".equals(bill.getString("sourcebilltype"));
            if (asstact != null && asstact.getDynamicObject("internal_company") != null && !coordinated) {
                ids.add(bill.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("coordinationPks", new ArrayList<>(ids));
        param.put("entityKey", "ap_finapbill");
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_coordination_push", "coordination_push", "fi", "ap",
            "CoordAndPrepaidECService", param, "", ids);
    }
}
