// Stand-in for the reverse of the payment application's close pay ("unclosepay" on ap_payapply): closed applications are audited again and payable as before.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayApplyUnClosePayOp extends AbstractOperationServicePlugIn {

    /**
     * Each closed application ("billstatus" D) goes back to audited (C); the "Norequired" pay status
     * that closing gave an unpaid one goes back to "Unpaid". Applications not closed are left alone.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<DynamicObject> reopened = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (!"D".equals(bill.getString("billstatus"))) {
                continue;
            }
            bill.set("billstatus", "C");
            if ("Norequired".equals(bill.getString("paystatus"))) {
                bill.set("paystatus", "Unpaid");
            }
            reopened.add(bill);
        }
        SaveServiceHelper.save(reopened.toArray(new DynamicObject[0]));
    }
}
