/*
 * Collects invoices for payable financial bills, whose invoice rows live in the "inventry" entry,
 * in one of two modes chosen by isForm. In form mode, invoices downloaded from the returned data
 * are checked against the open bill. Those that pass are appended as new rows, and the view is
 * refreshed or an "assignsave" is triggered. In operation mode, rows sourced from collection are
 * turned into saved invoice documents from a cloud query, then linked back to the rows by serial
 * number. Those invoices are then audited, the bills saved and an "assign" operation run on them.
 * Every override works on the invoice map keyed by serial number and shares collectParam and
 * isForm with the base class.
 */
package kd.fi.ap.business.invoice.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceSynAttachmentService;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCloudHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;

public class FinApCollectInvServiceImpl extends AbstractCollectInvoiceService {
    @Override
    @ServiceInvokeLog
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities) {
        return super.collectInvoice(collectParam, entities);
    }

    /**
     * 解析采集到的发票，按流水号组织
     */
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        logger.info("FinApCollectInvServiceImpl analysisInvoiceData begin.");
        List<DynamicObject> invoices = new ArrayList<>(64);
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        if (isForm) {
            // The action id is expected to look like "prefix_123", and its second part is parsed
            // as the bill pk (123 here). With no underscore the index access fails, and a
            // non-numeric second part makes Long.valueOf throw NumberFormatException.
            String[] actionParts = actionId.split("_");
            Long pk = Long.valueOf(actionParts[1]);
            Map<String, Object> resultMap = InvoiceCollectHelper.importInvoice(collectParam.getFormView(), returnData, pk);
            // getOrDefault keeps the flow going with an empty list when the import result has no
            // "downloadInvs" entry.
            List<DynamicObject> downloadInvs = (List<DynamicObject>) resultMap.getOrDefault("downloadInvs", new ArrayList<>(2));
            invoices.addAll(downloadInvs);
        } else {
            // Operation mode has no returned data to import, so invoices come from the cloud query
            // driven by the bills' own rows.
            List<DynamicObject> savedInvoices = finApOperateToSaveInv(entities);
            invoices.addAll(savedInvoices);
        }
        // Collectors.toMap throws IllegalStateException if two invoices share a serial number, so
        // serial numbers must be unique in the collected set.
        return invoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl beforeCollectInvoice begin.");
        // Validation runs only in form mode, because only there do new rows get appended;
        // checkInvoice removes rejected entries from the map it is given.
        if (isForm) {
            checkInvoice(invoiceMap);
        }
    }

    /**
     * 发票写回单据
     */
    @Override
    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl writeBackBills begin.");
        if (isForm && !invoiceMap.isEmpty()) {
            // The rows are added to the live data entity of the form model, so they appear once
            // afterCollectInvoice calls updateView on "inventry".
            DynamicObject finApBill = collectParam.getFormView().getModel().getDataEntity(true);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (Map.Entry<String, DynamicObject> entry : invoiceMap.entrySet()) {
                DynamicObject newInvRow = invEntry.addNew();
                DynamicObject downloadInv = entry.getValue();
                buildFinApInvEntry(newInvRow, downloadInv);
                newInvRow.set("i_srctype", InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                newInvRow.set("invid", downloadInv.getLong("id"));
            }

            // The tax-deduction logic is recalculated for the whole bill after all rows are added,
            // passing true only when billstatus is "B".
            InvoiceHelper.updateFinTaxDeductionLogic(new DynamicObject[]{finApBill}, "B".equals(finApBill.getString("billstatus")));

        }

        if (!isForm) {
            // Every entry row not yet linked to an invoice document must find its invoice in the
            // map by i_serialno. A missing match aborts the whole operation with an exception.
            for (DynamicObject finApBill : entities) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    //已关联收票单的行跳过
                    if (!ObjectUtils.isEmpty(invRow.getString("i_billno"))) {
                        continue;
                    }
                    String serialNo = invRow.getString("i_serialno");
                    DynamicObject savedInvoice = invoiceMap.get(serialNo);
                    // A missing entry means finApOperateToSaveInv produced no invoice for this
                    // serial. The message names save when the operate key is "save", and names
                    // submit for any other key.
                    if (savedInvoice == null) {
                        String opKey = "save".equals(collectParam.getOperateKey())
                                ? ResManager.loadKDString("保存", "FinApCollectInvServiceImpl_6", "fi-ap-business", new Object[0])
                                : ResManager.loadKDString("提交", "FinApCollectInvServiceImpl_7", "fi-ap-business", new Object[0]);
                        throw new KDBizException(ResManager.loadKDString("已存在相同发票号码、发票代码的收票单，%s失败。", "FinApCollectInvServiceImpl_0", "fi-ap-business", new Object[]{opKey}));
                    }
                    invRow.set("invid", savedInvoice.getLong("id"));
                    invRow.set("i_billno", savedInvoice.getString("billno"));
                    // Details are copied only when both invoice code and number are empty, so
                    // values already typed on the row are kept; invid and i_billno are always set.
                    if (ObjectUtils.isEmpty(invRow.getString("i_invoicecode")) && ObjectUtils.isEmpty(invRow.getString("i_invoiceno"))) {
                        buildFinApInvEntry(invRow, savedInvoice);
                    }
                }
            }
        }
    }

    @Override
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl afterCollectInvoice begin.");
        if (isForm && !invoiceMap.isEmpty()) {
            IFormView formView = collectParam.getFormView();
            IDataModel model = formView.getModel();
            // The two branches depend on billstatus. A bill not in submit status gets its grid and
            // tax-deduction field refreshed and attachments synced. A submitted bill with at least
            // one invoice row instead runs "assignsave".
            if (!BillStatusEnum.SUBMIT.getValue().equals(model.getValue("billstatus"))) {
                formView.updateView("inventry");
                formView.updateView("istaxdeduction");
                InvoiceSynAttachmentService attachmentService = (InvoiceSynAttachmentService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.SYNATTACHMENT.getValue());
                attachmentService.synAttachment(collectParam);
            }
            if (BillStatusEnum.SUBMIT.getValue().equals(model.getValue("billstatus")) && !model.getEntryEntity("inventry").isEmpty()) {
                formView.invokeOperation("assignsave");
            }
            BizExtendHelper.afterBizProcess(formView, "finap_collect_invoice");
        }

        if (!isForm) {
            String operationKey = collectParam.getOperateKey();
            Map<Long, String> needAuditInvoiceMap = new HashMap<>(64);
            Set<Long> finApAssignIds = new HashSet<>(64);
            Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);

            for (DynamicObject finApBill : entities) {
                // Rows are processed only for submit or assignsave, or for save on a bill flagged
                // iswrittenoff; a plain save on any other bill leaves both collections empty.
                if ("submit".equals(operationKey) || "assignsave".equals(operationKey)
                        || ("save".equals(operationKey) && finApBill.getBoolean("iswrittenoff"))) {
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        String iSrcType = invRow.getString("i_srctype");
                        // Rows whose used amount is non-zero are skipped entirely, so they are
                        // neither audited nor cause the bill to be assigned.
                        if (invRow.getBigDecimal("i_usedamt").signum() != 0) {
                            continue;
                        }
                        long invId = invRow.getLong("invid");
                        // Assign- or match-sourced rows only mark their bill for assignment.
                        // Collection-sourced rows also queue their invoice for audit, keyed by
                        // invid with the document number from i_billno.
                        if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)) {
                            finApAssignIds.add(finApBill.getLong("id"));
                        } else if (invoiceSrcTypeEnums.contains(iSrcType)) {
                            needAuditInvoiceMap.put(invId, invRow.getString("i_billno"));
                            finApAssignIds.add(finApBill.getLong("id"));
                        }
                    }
                }
            }
            // Invoices are audited first and the bills saved next, so that the written invid and
            // i_billno values are persisted. After that, "assign" runs by bill id.
            executeAuditForInvoice(needAuditInvoiceMap, entities);
            SaveServiceHelper.save(entities);
            if (!finApAssignIds.isEmpty()) {
                OperateOption operateOption = OperateOption.create();
                // invPks is passed empty, and currbizappid carries the caller's app id into the
                // assign operation.
                operateOption.setVariableValue("invPks", "");
                operateOption.setVariableValue("currbizappid", collectParam.getAppId());
                OperationResult assignResult = OperationServiceHelper.executeOperate("assign", "ap_finapbill", finApAssignIds.toArray(new Long[0]), operateOption);
                logger.info("---assignResult.success---" + assignResult.isSuccess());
                logger.info("---assignResult.Message---" + assignResult.getMessage());
                // The assign result is logged and then checked through
                // OperationHelper.assertResult.
                OperationHelper.assertResult(assignResult);
            }
        }
    }

    /**
     * 处理重复的发票号码
     */
    @Override
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl processResultVO begin.");
        CloudInvoiceResultVO resultVO = super.processResultVO(entities, invoiceMap);
        // In form mode the serial numbers read from the returned data are appended to the result's
        // unsaved list.
        if (isForm) {
            List<String> serialNos = getOriginalSerialNos(collectParam.getReturnData());
            resultVO.getUnSaveSerialNos().addAll(serialNos);
        }
        return resultVO;
    }

    /**
     * 应付单操作时根据发票云数据生成收票单
     */
    private List<DynamicObject> finApOperateToSaveInv(DynamicObject[] finApBills) {
        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv begin");
        List<DynamicObject> savedInvoices = new ArrayList<>(64);
        if (ObjectUtils.isEmpty(finApBills)) {
            return savedInvoices;
        }
        // All bills are covered by a single cloud query built from the org-to-serial map, and the
        // results are then split per bill below.
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(finApBills);
        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv orgForSerialMap : " + orgForSerialMap);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);

        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return savedInvoices;
        }
        // Keyed by serial number; toMap throws IllegalStateException if the cloud returns the same
        // serial twice.
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream().collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));
        //收票单来源类型列表
        Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        for (DynamicObject finApBill : finApBills) {
            // Built per bill from its eligible rows. Each serial maps to the row's invid, and when
            // two rows share a serial the later one wins.
            Map<String, Long> serialNoToIdMap = new HashMap<>(8);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String iSrcType = invRow.getString("i_srctype");
                //只处理采集来源、未生成收票单且有流水号的行
                if (!invoiceSrcTypeEnums.contains(iSrcType) || (!ObjectUtils.isEmpty(invRow.getString("i_billno")) || ObjectUtils.isEmpty(invRow.getString("i_serialno")))) {
                    continue;
                }
                serialNoToIdMap.put(invRow.getString("i_serialno"), invRow.getLong("invid"));
            }
            if (!serialNoToIdMap.isEmpty()) {
                DynamicObject org = finApBill.getDynamicObject("org");
                String asstactType =  finApBill.getString("asstacttype");
                DynamicObject asstact = finApBill.getDynamicObject("asstact");
                // Counterparty type "bd_supplier" gives business type "PUR"; any other type,
                // including null, gives "FEE".
                String bizType = "bd_supplier".equals(asstactType) ? "PUR" : "FEE";
                // Only cloud invoices whose serial appears on this bill are passed on. A serial
                // the cloud did not return produces no invoice, and writeBackBills later turns
                // that into an exception.
                List<InvoiceVO> billInvoiceVOs = invoiceVOMap.entrySet().stream().filter(e -> serialNoToIdMap.containsKey(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
                if (!billInvoiceVOs.isEmpty()) {
                    // One helper is built per bill because org, counterparty and the
                    // serial-to-invid map differ between bills; the app id is set before
                    // genInvoice runs.
                    InvoiceCloudHelper helper = new InvoiceCloudHelper(org.getLong("id"), bizType, false, serialNoToIdMap,
                            asstactType, asstact, true);
                    helper.setAppId(collectParam.getAppId());
                    savedInvoices.addAll(helper.genInvoice(billInvoiceVOs));
                }
            }
        }
        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv savedInvoices size : " + savedInvoices.size());
        return savedInvoices;
    }

    /**
     * 导入收票时候校验  满足一个条件 则，不允许导入
     * 1.发票已存在；2.金额方向不一致；3.发票已作废；4.币别不一致；5.收票单已存在；6.未开票应付金额等于0
     */
    private void checkInvoice(Map<String, DynamicObject> invoiceMap) {
        // Each downloaded serial is removed from this list as the loop runs. What remains are
        // serials in the returned data that produced no downloaded invoice, and these are looked
        // up in ap_invoice afterwards.
        List<String> originalSerialNos = getOriginalSerialNos(collectParam.getReturnData());
        List<String> needRemoveSerialNos = new ArrayList<>(2);
        IDataModel model = collectParam.getFormView().getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObjectCollection inventry = model.getEntryEntity("inventry");
        // Serial numbers already present on the bill's rows, used to reject an invoice that would
        // be added a second time.
        Set<String> serialNoSet = inventry.stream().map(invEntry -> invEntry.getString("i_serialno")).collect(Collectors.toSet());
        StringBuilder builder = new StringBuilder();
        BigDecimal priceTaxTotal = (BigDecimal) model.getValue("pricetaxtotal");
        for (Map.Entry<String, DynamicObject> entry : invoiceMap.entrySet()) {
            DynamicObject inv = entry.getValue();
            String serialNo = inv.getString("serialno");
            originalSerialNos.remove(serialNo);
            if (!inventry.isEmpty()) {
                if (serialNoSet.contains(serialNo)) {
                    builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。", "FinApCollectInvServiceImpl_1", "fi-ap-formplugin", new Object[0]),
                            inv.getString("invoiceno"), inv.getString("invoicecode")));
                    builder.append('\n');
                    needRemoveSerialNos.add(serialNo);
                }
            }
            // The sign check applies only to written-off bills or bills not in audit status.
            if ((Boolean) model.getValue("iswrittenoff") || !BillStatusEnum.AUDIT.getValue().equals(model.getValue("billstatus"))) {
                BigDecimal invPriceTaxtotal = inv.getBigDecimal("pricetaxtotal");
                // A negative product means opposite signs. For example, a bill total of 100 and an
                // invoice total of -50 give -5000, which is below zero, so the invoice is
                // rejected. A zero on either side passes.
                if (BigDecimal.ZERO.compareTo(priceTaxTotal.multiply(invPriceTaxtotal)) > 0) {
                    builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票金额方向与应付金额方向不一致，不允许导入。", "FinApCollectInvServiceImpl_2", "fi-ap-business", new Object[0]),
                            inv.getString("invoiceno"), inv.getString("invoicecode")));
                    builder.append('\n');
                    needRemoveSerialNos.add(serialNo);
                }
            }

            String invoiceStatus = inv.getString("invoicestatus");
            // Invoices with invoicestatus "2" are rejected with the voided-invoice message.
            if ("2".equals(invoiceStatus)) {
                builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：已作废不允许导入。", "FinApCollectInvServiceImpl_3", "fi-ap-business", new Object[0]), inv.getString("invoiceno"), inv.getString("invoicecode")));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }

            // Currencies are compared by id, and the message shows both currency names.
            if (inv.getLong("currency.id") != currency.getLong("id")) {
                builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：应付结算币别[%3$s]与发票币别[%4$s]不一致，请修改。", "FinApCollectInvServiceImpl_4", "fi-ap-business", new Object[0]),
                        inv.getString("invoiceno"), inv.getString("invoicecode"), currency.getString("name"), inv.getString("currency.name")));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
        }
        // Leftover serials are reported as existing invoices, one message for each ap_invoice
        // record found, but nothing is removed from the map for them.
        if (!originalSerialNos.isEmpty()) {
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "invoicecode,invoiceno", new QFilter[]{new QFilter("serialno", "in", originalSerialNos)});
            for (DynamicObject invoice : invoices) {
                builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。", "FinApCollectInvServiceImpl_1", "fi-ap-formplugin", new Object[0]),
                        invoice.getString("invoiceno"), invoice.getString("invoicecode")));
                builder.append('\n');
            }
        }
        BigDecimal unInvoicedAmt = (BigDecimal) model.getValue("uninvoicedamt");
        // When billstatus is "B" and the uninvoiced amount is exactly zero, every downloaded
        // invoice is removed.
        if ("B".equals(model.getValue("billstatus")) && unInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
            builder.append(ResManager.loadKDString("未开票应付金额等于0，不允许采集。", "FinApCollectInvServiceImpl_5", "fi-ap-formplugin", new Object[0]));
            builder.append('\n');
            needRemoveSerialNos.addAll(invoiceMap.keySet());
        }
        // All messages are gathered into one error notification instead of stopping at the first
        // failure.
        if (builder.length() > 0) {
            collectParam.getFormView().showErrorNotification(String.valueOf(builder));
        }
        // Removal happens after the loop so the map is not changed while it is being iterated. A
        // serial listed twice is harmless, because removing an absent key does nothing.
        for (String removeSerialNo : needRemoveSerialNos) {
            invoiceMap.remove(removeSerialNo);
        }
    }

    /**
     * Filled lazily on the first buildFinApInvEntry call and kept for this instance; if the helper
     * returns an empty map, it is fetched again on each call.
     */
    private Map<String, DynamicObject> invoiceTypeMap = new HashMap<>(8);

    /**
     * Fills an entry row from an invoice document. The used amount starts at zero, and the usable
     * amount equals the invoice's full price-tax total.
     */
    public void buildFinApInvEntry(DynamicObject finInvRow, DynamicObject invoice) {
        if (invoiceTypeMap.isEmpty()) {
            invoiceTypeMap = InvoiceTypeHelper.getInvoiceTypeMap();
        }
        finInvRow.set("i_usedamt", BigDecimal.ZERO);
        finInvRow.set("i_canuseamt", invoice.getBigDecimal("pricetaxtotal"));

        String invoicetype = invoice.getString("invoicetype");
        finInvRow.set("i_invoicetype", invoicetype);
        String typeNo = InvoiceType.getTypeNo(invoicetype);
        // The type reference is looked up by type number, falling back to the raw invoicetype
        // value when getTypeNo returns null; an unknown key leaves the field null.
        finInvRow.set("i_invoicetypef7", invoiceTypeMap.get(typeNo == null ? invoicetype : typeNo));

        finInvRow.set("i_invoicecode", invoice.getString("invoicecode"));
        finInvRow.set("i_currency", invoice.getDynamicObject("currency"));
        finInvRow.set("i_invoiceno", invoice.getString("invoiceno"));
        finInvRow.set("i_invoicedate", invoice.getDate("issuedate"));
        finInvRow.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        finInvRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        finInvRow.set("i_tax", invoice.getBigDecimal("tax"));
        finInvRow.set("i_amount", invoice.getBigDecimal("amount"));
        finInvRow.set("i_asstactname", invoice.getString("asstactname"));
        finInvRow.set("i_buyername", invoice.getString("buyername"));
        finInvRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
        finInvRow.set("i_remark", invoice.getString("remark"));
        finInvRow.set("i_issupplement", "0");
        finInvRow.set("i_serialno", invoice.getString("serialno"));
        finInvRow.set("i_invoicestatus", invoice.getString("invoicestatus"));
    }
}
