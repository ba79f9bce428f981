/*
 * Loads the payables named by finPks and gives each of them a row for every invoice of the
 * operation through FinApBillAssignOp.addRow. Payables and invoices are then adjusted, have their
 * amounts used, and are stored together by FinApBillAssignOp.adjustAndSave.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * 收票单指定应付
 * <p>assign: the invoices are assigned to the payables of the option "finPks", on rows of the
 * source "4" (ASSIGNFINAPBILL), as FinApBillAssignOp assigns them.
 */
public class InvoiceAssignOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] invoices = e.getDataEntities();
        // An absent finPks defaults to an empty JSON array, so it parses to no ids instead of
        // failing.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load(JSON.parseArray(getOption().getVariableValue("finPks", "[]"), Long.class).toArray(),
                EntityMetadataCache.getDataEntityType("ap_finapbill"));
        for (DynamicObject invoice : invoices) {
            for (DynamicObject finApBill : finApBills) {
                FinApBillAssignOp.addRow(finApBill, invoice, InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue());
            }
        }
        // Amounts are used payable by payable, then row by row, so payables earlier in finPks take
        // an invoice's remaining amount first.
        FinApBillAssignOp.adjustAndSave(finApBills, invoices, getOperationResult());
    }
}
