package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 应付单指定发票
 * <p>assign: the invoices of the option "invPks", or, when it is empty, those of the bill's invoice
 * rows not used yet (i_usedamt 0), are assigned to the payable, which is adjusted to its invoices.
 * assignsave stores the bill as it is on screen, without a status change, then assigns it so.
 */
public class FinApBillAssignOp extends AbstractOperationServicePlugIn {

    /** assignsave stores the bill as it is on screen first. */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if ("assignsave".equals(getOperateKey())) {
            // Stored before the transaction, so the reload in endOperationTransaction sees the
            // screen's values.
            SaveServiceHelper.save(e.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if ("assign".equals(getOperateKey())) {
            // assignsave is not assigned here; it assigns after the transaction, from the stored
            // bills.
            assign(e.getDataEntities());
        }
    }

    /** assignsave assigns the bills as stored now: the invoice collection on the operation may have assigned rows meanwhile. */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if ("assignsave".equals(getOperateKey())) {
            assign(BusinessDataServiceHelper.load(Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType("ap_finapbill")));
        }
    }

    private void assign(DynamicObject[] finApBills) {
        String invPks = getOption().getVariableValue("invPks", "");
        List<Long> invoiceIds = new ArrayList<>(8);
        // Without invPks the ids come from the unused rows of all bills together; the check below
        // keeps each bill to its own.
        if (ObjectUtils.isEmpty(invPks)) {
            for (DynamicObject finApBill : finApBills) {
                finApBill.getDynamicObjectCollection("inventry").stream().filter(row -> row.getBigDecimal("i_usedamt").signum() == 0)
                        .forEach(row -> invoiceIds.add(row.getLong("invid")));
            }
        } else {
            // invPks is a JSON array of invoice ids, e.g. [101,102]; with it every bill is offered
            // every listed invoice.
            invoiceIds.addAll(JSON.parseArray(invPks, Long.class));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("ap_invoice"));
        for (DynamicObject finApBill : finApBills) {
            for (DynamicObject invoice : invoices) {
                // Without invPks each bill takes only the invoices of its own rows.
                if (ObjectUtils.isEmpty(invPks) && finApBill.getDynamicObjectCollection("inventry").stream()
                        .noneMatch(row -> row.getLong("invid") == invoice.getLong("id"))) {
                    continue;
                }
                // No amount is used here: the invoice's unrelatedamt is only lowered later in
                // use(), so each bill's check in addRow sees the invoice's full remainder.
                addRow(finApBill, invoice, InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
            }
        }
        adjustAndSave(finApBills, invoices, getOperationResult());
    }

    /** Gives the payable a row of the invoice (its row not used yet, else a new row of srcType) while both have amounts left. */
    static void addRow(DynamicObject finApBill, DynamicObject invoice, String srcType) {
        // When the covered amount is zero, no row is added and existing rows are left as they are.
        if (InvoiceHelper.coveredAmount(invoice.getBigDecimal("unrelatedamt"), finApBill.getBigDecimal("uninvoicedamt")).signum() == 0) {
            return;
        }
        long invoiceId = invoice.getLong("id");
        DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
        // An unused row of the same invoice is rebuilt, not duplicated; a used row (i_usedamt not
        // zero) is kept, and a new row is added beside it.
        DynamicObject invRow = invEntry.stream().filter(row -> row.getLong("invid") == invoiceId && row.getBigDecimal("i_usedamt").signum() == 0)
                .findFirst().orElseGet(() -> {
                    DynamicObject row = invEntry.addNew();
                    // Only a new row takes srcType; a reused row keeps its own source.
                    row.set("i_srctype", srcType);
                    return row;
                });
        new FinApCollectInvServiceImpl().buildFinApInvEntry(invRow, invoice);
        // Set after buildFinApInvEntry, so these values stand whatever it fills in.
        invRow.set("invid", invoiceId);
        invRow.set("i_billno", invoice.getString("billno"));
    }

    /**
     * Adjusts the payables to their invoices, then uses on each row not used yet what is left of its
     * invoice, at most what the payable has left uninvoiced; gives the invoices the payable's tax
     * deduction flag as the org's taxpayer type and the invoices make it (the result's message
     * "finbill_update_taxdeduction" tells the screens that one changed) and stores both.
     */
    static void adjustAndSave(DynamicObject[] finApBills, DynamicObject[] invoices, OperationResult result) {
        InvoiceAdjustDiffService adjustDiffService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // The adjustment runs before any amount is used, so use() reads the uninvoicedamt it
        // leaves.
        adjustDiffService.executeAdjustDiff(finApBills, new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST));
        // The payable's istaxdeduction read in the loop below is taken after this call.
        InvoiceHelper.updateFinTaxDeductionLogic(finApBills, false);
        for (DynamicObject finApBill : finApBills) {
            boolean isTaxDeduction = finApBill.getBoolean("istaxdeduction");
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                DynamicObject invoice = Arrays.stream(invoices).filter(inv -> inv.getLong("id") == invRow.getLong("invid")).findFirst().orElse(null);
                // Rows of invoices outside this call keep their amounts and flags.
                if (invoice == null) {
                    continue;
                }
                // Only unused rows take amounts, so a row already used is not counted twice.
                if (invRow.getBigDecimal("i_usedamt").signum() == 0) {
                    use(finApBill, invRow, invoice);
                }
                if (invoice.getBoolean("istaxdeduction") != isTaxDeduction) {
                    invoice.set("istaxdeduction", isTaxDeduction);
                    invRow.set("i_istaxdeduction", isTaxDeduction);
                    result.setMessage("finbill_update_taxdeduction");
                }
            }
        }
        SaveServiceHelper.save(finApBills);
        SaveServiceHelper.save(invoices);
    }

    private static void use(DynamicObject finApBill, DynamicObject invRow, DynamicObject invoice) {
        // Example: with 300 left on the invoice and 500 uninvoiced on the payable, 300 is used;
        // the payable keeps 200 uninvoiced and the invoice keeps 0.
        BigDecimal usedAmt = InvoiceHelper.coveredAmount(invoice.getBigDecimal("unrelatedamt"), finApBill.getBigDecimal("uninvoicedamt"));
        invRow.set("i_usedamt", usedAmt);
        finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").subtract(usedAmt));
        // The same amount moves on the rows as on the header, so rows and header stay in step.
        InvoiceHelper.moveAmount(finApBill.getDynamicObjectCollection("detailentry"), usedAmt, "e_uninvoicedamt", "e_invoicedamt");
        invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
        InvoiceHelper.moveAmount(invoice.getDynamicObjectCollection("entry"), usedAmt, "e_unrelatedamt", "e_relatedamt");
        // The invoice's payable rows record the payables it was assigned to from the invoice, which its unaudit and the
        // payable's unaudit check; the payable's own rows record the rest.
        DynamicObjectCollection finEntry = invoice.getDynamicObjectCollection("finentry");
        if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(invRow.getString("i_srctype"))
                && finEntry.stream().noneMatch(row -> row.getLong("finid") == finApBill.getLong("id"))) {
            finEntry.addNew().set("finid", finApBill.getLong("id"));
        }
    }
}
