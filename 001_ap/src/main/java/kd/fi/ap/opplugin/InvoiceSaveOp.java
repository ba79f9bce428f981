/*
 * Saves purchase invoices and, for coordination imports, carries them on through submit, audit and
 * assignment. Before the transaction writes, beginOperationTransaction does four things: it adds
 * amounts cached by earlier appended-row saves to the header totals, repairs counterparty-related
 * fields, sets amount precision, and builds financial invoice entries when the source option is
 * coordination. At transaction end, invoices with a serialno are pushed to the invoice cloud.
 * After the transaction, a coordination save submits and audits the first invoice and then runs
 * assign on each linked financial payable bill in status B.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.piaozone.InvoiceCloudHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.validator.BillPriceValidator;

/**
 * 采购发票保存操作
 */
public class InvoiceSaveOp extends ArapBaseOp {

    private static Log logger = LogFactory.getLog(InvoiceSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys are loaded onto the data entities. serialno drives the cloud sync, and the
        // header amount keys are read and written by appendHeadAmt.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("billno");
        keys.add("imageno");
        keys.add("creator");
        keys.add("modifier");
        keys.add("createtime");
        keys.add("modifytime");
        keys.add("ispresent");
        keys.add("price");
        keys.add("serialno");
        keys.add("buyertin");
        keys.add("isincludetax");
        keys.add("entry.corebilltype");
        keys.add("entry.corebillno");
        keys.add("entry.corebillentryseq");
        keys.add("e_relatedamt");
        keys.add("entry.e_inventryseq");
        keys.add("currency");
        keys.add("pricetaxtotal");
        keys.add("unrelatedamt");
        keys.add("e_pricetaxtotal");
        keys.add("exchangerate");
        keys.add("e_unrelatedamt");
        keys.add("pricetaxtotalbase");
        keys.add("amountbase");
        keys.add("amount");
        keys.add("e_amountbase");
        keys.add("e_amount");
        keys.add("discountlocalamt");
        keys.add("discountamt");
        keys.add("e_pricetaxtotalbase");
        keys.add("invoicestatus");
        keys.add("tax");
        keys.add("e_tax");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //检查单据价税合计大于0，且含数量的明细含税单价
        e.addValidator(new BillPriceValidator());
        //检查单据及明细中，所有基础资料字段的有效性[ 意思为：被禁用的资料不能点审核按钮 ]
        e.addValidator(new BaseDataEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceSaveOp beginOperationTransaction begin .");
        DynamicObject[] invoices = e.getDataEntities();
        //合并用户自定义待增行的金额作为单据头的金额
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt start");
        // Header totals are accumulated here, before setPrecision runs on each invoice in the loop
        // below.
        appendHeadAmt(invoices);
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt end");

        //修复（组织和往来户相关的）关联供应商或客户的相关字段数据
        ArApDataRepairHelper.repairApInvoiceDatas(invoices);

        // The source variable comes from the caller's OperateOption. Only the literal value
        // coordination triggers financial entry generation here and the follow-up chain in
        // afterExecuteOperationTransaction.
        Map<String, String> param = this.getOption().getVariables();
        String source = param.get("source");
        for (DynamicObject inv : invoices) {
            //单据保存前时设置金额精度
            ArapAmountPropHelper.setPrecision(inv);
            //协同引入时生成财务发票明细
            if("coordination".equals(source)){
                InvoiceCloudHelper.genFinInvEntry(inv);
            }
        }

        logger.info("InvoiceSaveOp beginOperationTransaction end .");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //同步云端
        DynamicObject[] dataEntities = e.getDataEntities();
        // The cloud update runs in endOperationTransaction, after the data work of
        // beginOperationTransaction has finished.
        this.updateInvoiceCloud(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] invoices = e.getDataEntities();
        Map<String, String> param = this.getOption().getVariables();
        String source = param.get("source");
        // Only the first data entity is handled in this branch. Its id is used to look up
        // financial payable bills whose inventry.invid points at it and whose billstatus is B.
        if("coordination".equals(source)){
            // 根据应付发票找对应的财务应付单
            Long invoiceId = invoices[0].getLong("id");

            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno",
                    new QFilter[]{new QFilter("inventry.invid", "=", invoiceId), new QFilter("billstatus", "=", "B")});

            // 判断如果存在财务应付单，对财务应付单进行分配
            if (finApBills.size() > 0) {
                // The first bill's number travels as finBillno. InvoiceSubmitOp.pullInvImage reads
                // that variable for log correlation.
                String finBillno = finApBills.get(0).getString("billno");
                // Every matching bill is kept for assignment, not just the first one.
                List<Object> finPks = finApBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

                OperateOption operateOption = OperateOption.create();
                // The same options go to both the submit and the audit below.
                operateOption.setVariableValue("isreffin", "true");// 是否由财务应付单协同生成
                operateOption.setVariableValue("WF", "false");  // 是否由工作流调用
                operateOption.setVariableValue("finBillno", finBillno); // 财务应付单编号

                // 应付发票提交
                OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_invoice",
                        new Long[]{invoiceId}, operateOption);
                OperationHelper.assertResult(result);

                // 应付发票审核
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_invoice",
                        result.getSuccessPkIds().toArray(), operateOption);
                // Audit receives only the pk ids that submit reported as successful, so an invoice
                // that failed to submit is never audited.
                OperationHelper.assertResult(auditResult);

                // 分配
                OperateOption assginOption = OperateOption.create();
                // One option object, with an empty invPks and source set to coordination, is
                // reused for every assign call.
                assginOption.setVariableValue("invPks", "");
                assginOption.setVariableValue("source", "coordination");
                // Assign runs once per financial payable bill, each as its own operation on
                // ap_finapbill.
                finPks.forEach(finId -> {
                    assginInvoice(finId, assginOption);
                });
            }
        }

    }

    /**
     * 应付发票分配
     *
     * @param finId        财务应付单ID
     */
    private void assginInvoice(Object finId, OperateOption assginOption) {
        //执行分配
        OperationResult assignResult = OperationServiceHelper.executeOperate("assign", "ap_finapbill",
                new Object[]{finId}, assginOption);
        OperationHelper.assertResult(assignResult);
    }


    /**
     * 同步金税云保存单据
     *
     * @param dataEntities 操作的数据实体
     */
    private void updateInvoiceCloud(DynamicObject[] dataEntities) {
        // Only invoices with a non-empty serialno are collected. The others are not synced to the
        // cloud.
        List<Long> invoiceIds = new ArrayList<>(64);
        for (DynamicObject invoice : dataEntities) {
            if (ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                continue;
            }

            invoiceIds.add(invoice.getLong("id"));
        }
        logger.info("InvoiceSaveOp updateInvoiceCloud invoiceIds : " + invoiceIds);
        // When no invoice in the batch has a serialno, the cloud helper is not called.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }

        CallCloudHelper.updateInvoiceCloud(invoiceIds);
    }

    /**
     * The lock is static, so one lock is shared by all instances in the JVM. It serializes the
     * read-add-write that appendHeadAmt does on ConfigCache.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * 需要合并的字段
     */
    private final String[] filedKeys = {
            "pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "unrelatedamt", "unmatchamt"
    };

    /**
     * Works only when the option bos_save_appendentryrows is true. For each invoice, it reads the
     * JSON stored in the appendentryrows cache under the invoice id and adds each cached amount to
     * the current header value. It then caches the new totals. Example: cached pricetaxtotal 100
     * and current 40 give a header of 140, and 140 is stored for the next save.
     */
    private void appendHeadAmt(DynamicObject[] datas) {
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if ("true".equals(isAppend)) {
            try {
                // The lock is taken inside the try, and the finally block always releases it, even
                // when a cache read or conversion throws.
                lock.lock();
                for (DynamicObject data : datas) {
                    String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                    Map<String, BigDecimal> amtMap = new HashMap<>(16);
                    if (amtJson != null) {
                        amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                        //增加头字段值
                        for (String filedKey : filedKeys) {
                            // A key missing from the cached map adds zero, leaving that header
                            // value unchanged.
                            data.set(filedKey, data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey, BigDecimal.ZERO)));
                        }
                    }
                    //初始化扩展内容
                    this.buildAmtMap(amtMap, data);
                    // The totals are stored even on the first save, when nothing was cached, so
                    // the next appended-row save has a base to add to.
                    ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
                }
            } finally{
                lock.unlock();
            }
        }
    }

    /**
     * Each key is overwritten with the invoice's current header value. After the additions in
     * appendHeadAmt, these values are the running totals.
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        for (String filedKey : filedKeys) {
            amtMap.put(filedKey, data.getBigDecimal(filedKey));
        }
    }

}
