/*
 * For each invoice being unassigned, loads the payables its finentry rows list and keeps those
 * with an inventry row of this invoice. It then releases only this invoice from each through
 * FinApBillAntiAssignOp.release, which removes the rows, redoes the adjustment and saves the
 * payable.
 */
package kd.fi.ap.opplugin;

import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * 收票单取消指定应付
 * <p>antiassign: each invoice leaves the payables it was assigned to from the invoice (rows of the
 * source "4", ASSIGNFINAPBILL), as FinApBillAntiAssignOp releases them.
 */
public class InvoiceAntiAssignOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject invoice : e.getDataEntities()) {
            long invoiceId = invoice.getLong("id");
            // The finentry rows are the payables that FinApBillAssignOp.use recorded when the
            // invoice was assigned from the invoice side; only id and the two inventry fields the
            // filter reads are loaded.
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,inventry.invid,inventry.i_srctype",
                    new QFilter[]{new QFilter("id", "in", invoice.getDynamicObjectCollection("finentry").stream()
                            .map(row -> row.getLong("finid")).collect(Collectors.toList()))});
            for (DynamicObject finApBill : finApBills) {
                // A payable is released only when its row of this invoice has source 4. Rows of
                // this invoice assigned from the payable side (source 3) are left alone.
                if (finApBill.getDynamicObjectCollection("inventry").stream().anyMatch(row -> row.getLong("invid") == invoiceId
                        && InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(row.getString("i_srctype")))) {
                    FinApBillAntiAssignOp.release(finApBill, Collections.singleton(invoiceId));
                }
            }
        }
    }
}
