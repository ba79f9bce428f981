package kd.fi.ap.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 应付单取消指定发票、删除发票行
 * <p>antiassign releases the rows of the source "3" (ASSIGNINVOICE), deleteinventry the rows of the
 * option "invPk": the rows go and give their amounts back, and the payable's adjustment is rolled
 * back, or made again to the invoices that remain.
 */
public class FinApBillAntiAssignOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject finApBill : e.getDataEntities()) {
            Set<Long> invoiceIds = new HashSet<>(8);
            if ("deleteinventry".equals(getOperateKey())) {
                // invPk must hold a number; any other value throws and ends the operation.
                invoiceIds.add(Long.valueOf(getOption().getVariableValue("invPk")));
            } else {
                // Only rows assigned on the payable are released; rows of other sources, e.g. "4"
                // assigned from the invoice, stay.
                finApBill.getDynamicObjectCollection("inventry").stream()
                        .filter(row -> InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(row.getString("i_srctype")))
                        .forEach(row -> invoiceIds.add(row.getLong("invid")));
            }
            // Runs even when no row matched, with an empty set.
            release(finApBill, invoiceIds);
        }
    }

    /** Removes the payable's rows of the invoices through ApDeleteInvEntryService, re-adjusts and stores the payable. */
    static void release(DynamicObject finApBill, Set<Long> invoiceIds) {
        ApInvDeleteParam delParam = new ApInvDeleteParam();
        delParam.setByView(true);
        delParam.setDelRowIds(invoiceIds);
        ApDeleteInvEntryService deleteInvEntryService = new ApDeleteInvEntryService();
        deleteInvEntryService.initDelParam(delParam);
        deleteInvEntryService.delApInvEntrys(new DynamicObject[]{finApBill});
        InvoiceAdjustDiffService adjustDiffService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // Read after the delete: with no invoice rows left the adjustment is only rolled back;
        // otherwise it is made again to the remaining invoices.
        boolean noInvoiceLeft = finApBill.getDynamicObjectCollection("inventry").isEmpty();
        adjustDiffService.executeAdjustDiff(new DynamicObject[]{finApBill},
                new InvoiceAdjustParam(noInvoiceLeft ? InvoiceAdjustEnum.ROLLBACK : InvoiceAdjustEnum.ROLLBACKTHENADJUST));
        SaveServiceHelper.save(new DynamicObject[]{finApBill});
    }
}
