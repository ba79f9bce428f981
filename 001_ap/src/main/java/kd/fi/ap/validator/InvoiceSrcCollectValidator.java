/*
 * Stops a manual operation on invoices that were generated from the invoice entries of a financial
 * payable bill. If the operation option carries no isreffin variable, it gathers the ids and orgs
 * of the invoices flagged isreffin. It then queries payable bills whose invoice entries reference
 * those invoices with one of the source types returned by InvoiceHelper. It adds an error for
 * every matching entry, naming the bill number, the entry's source type and the current operation.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.opplugin.InvoiceSubmitOp;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 * 收票单
 * 由财务应付单收票明细生成的收票单，不允许手工执行当前操作
 */
public class InvoiceSrcCollectValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        String operationName = getOperationName();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //是否手工提交，默认非手工提交：false
        boolean manual = option.containsVariable("isreffin");
        logger.info("是否手工标志为：" + manual);
        if (manual) {
            return;
        }
        List<Long> invPks = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            // Invoices without the isreffin flag are neither queried nor reported.
            if (invoice.getBoolean("isreffin")) {
                invPks.add(invoice.getLong("id"));
                orgIds.add(invoice.getLong("org.id"));
            }
        }
        // 查询收票明细引用这些收票单的财务应付单
        Set<String> unHandDeleteRowType = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        QFilter qf = new QFilter("inventry.invid", "in", invPks);
        qf.and(new QFilter("inventry.i_srctype", "in", unHandDeleteRowType));
        // The three filters combine with AND, so a bill matches only if it references one of the
        // invoices, with one of the listed source types, in one of their orgs.
        qf.and(new QFilter("org", "in", orgIds));

        // The query returns one row per matching invoice entry, so a bill that references an
        // invoice in several entries yields several rows.
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid,inventry.i_srctype", new QFilter[]{qf});
        if (finApBills.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            Long invoiceId = invoice.getLong("id");
            if (invoice.getBoolean("isreffin")) {
                for (DynamicObject finApBill : finApBills) {
                    Long srcInvId = finApBill.getLong("inventry.invid");
                    // Each matching row adds its own error, so one invoice can get several
                    // messages.
                    if (invoiceId.equals(srcInvId)) {
                        String billno = finApBill.getString("billno");
                        String srcType = finApBill.getString("inventry.i_srctype");
                        // A source type with no enum name gets a fallback label instead.
                        String srcRowTypeName = ObjectUtils.isEmpty(InvoiceSrcTypeEnum.getName(srcType)) ? ResManager.loadKDString("二开扩展发票明细", "InvoiceSrcCollectValidator_1", "fi-ap-opplugin") : InvoiceSrcTypeEnum.getName(srcType);
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("应付单%1$s%2$s生成的收票单，不允许手工%3$s！","InvoiceSrcCollectValidator_0", "fi-ap-opplugin"), billno, srcRowTypeName, operationName));
                    }
                }
            }
        }
    }
}
