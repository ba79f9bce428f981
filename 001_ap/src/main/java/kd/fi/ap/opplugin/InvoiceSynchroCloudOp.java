/*
 * After the operation's transaction ends, pushes received invoices that have a serial number and
 * are waiting to sync to the invoice cloud. onPreparePropertys loads every field the filter and
 * the helper read. endOperationTransaction keeps the waiting invoices and builds voucher relations
 * from them. It generates a voucher for each relation against the shared operation result, updates
 * the invoices from the relations, and sets a success message.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.piaozone.UpdateInvoiceCloudHelper;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Title: 同步全票池：有流水号且待同步的收票单把凭证与抵扣标识发到发票云，成功的标记为已同步
 */
public class InvoiceSynchroCloudOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("serialno");
        fieldKeys.add("synstatus");
        fieldKeys.add("changesynstatustime");
        fieldKeys.add("istaxdeduction");
        fieldKeys.add("buyertin");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only invoices with a non-empty serial number and synstatus "waitsynchro" go on. For
        // example, one already synced or one without a serial number is left out, and an empty
        // result returns before the helper is called.
        DynamicObject[] invoices = Arrays.stream(e.getDataEntities())
                .filter(inv -> StringUtils.isNotEmpty(inv.getString("serialno")) && "waitsynchro".equals(inv.getString("synstatus")))
                .toArray(DynamicObject[]::new);
        if (invoices.length == 0) {
            return;
        }
        List<VoucherRelation> relations = UpdateInvoiceCloudHelper.initArgs(invoices);
        for (VoucherRelation relation : relations) {
            UpdateInvoiceCloudHelper.genVoucher(relation, getOperationResult());
        }
        UpdateInvoiceCloudHelper.updateInvoice(relations);
        // The message is set when at least one relation reports getUpdate true, so a batch in
        // which only some invoices updated still gets it.
        if (relations.stream().anyMatch(VoucherRelation::getUpdate)) {
            getOperationResult().setMessage("updateCloud_is_success");
        }
    }
}
