/*
 * Runs the invoice adjustment service on all payables of the invdiffadjust operation inside its
 * transaction, then stores them.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 应付单发票调差
 * <p>invdiffadjust: the payables are adjusted to their invoices on the user's request, whether or
 * not the org adjusts by itself (ap_024), and stored.
 */
public class FinApBillInvDiffAdjustOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] finApBills = e.getDataEntities();
        InvoiceAdjustDiffService adjustDiffService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        // The ignore flag makes the adjustment run regardless of the org's ap_024 setting. This
        // flag is what turns the call into a manual adjustment rather than one the system
        // parameter decides.
        invoiceAdjustParam.setIgnoreSysParam(true);
        adjustDiffService.executeAdjustDiff(finApBills, invoiceAdjustParam);
        // Stores what the adjustment changed on the payables, inside the operation's transaction.
        SaveServiceHelper.save(finApBills);
    }
}
