/*
 * Links invoice bills to the general-ledger vouchers of the payable bills created from them, and
 * marks invoices as synchronised. initArgs builds one VoucherRelation per invoice, following
 * downstream relations to payable bill ids and the tracker table to voucher ids, then loading the
 * vouchers. updateInvoice takes such relations and sets synstatus to hassynchro on invoices
 * flagged for update whose status-change time is unchanged. genVoucher and queryInvStatus forward
 * to one of two invoice-cloud implementations chosen by configuration.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.page.AbstractInvoiceCloud;
import kd.fi.ap.piaozone.page.InvoiceCloud;
import kd.fi.ap.piaozone.page.InvoiceCloudXH;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ErStdConfig;

public class UpdateInvoiceCloudHelper {

    private static Log logger = LogFactory.getLog(UpdateInvoiceCloudHelper.class);

    public static void updateInvoice(List<VoucherRelation> relations) {


        Set<Long> allInvoiceIds = relations.stream().map(VoucherRelation::getInvoiceId).collect(Collectors.toSet());

        if (EmptyUtils.isEmpty(allInvoiceIds)) {
            logger.info("UpdateInvoiceCloudHelp updateInvoice : allInvoiceIds is null .");
            return;
        }
        // Reloads every referenced invoice so the check below compares against stored values
        // rather than the copies held in the relations.
        DynamicObject[] allInvoiceBill = BusinessDataServiceHelper.load("ap_invoice", "synstatus,changesynstatustime", new QFilter[]{new QFilter("id", "in", allInvoiceIds)});
        Map<Long, DynamicObject> allInvoiceMap = Arrays.stream(allInvoiceBill).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        List<DynamicObject> toSaveInvoices = new ArrayList<>(relations.size());
        for (VoucherRelation relation : relations) {
            // A null update flag counts as false.
            if (Boolean.TRUE.equals(relation.getUpdate())) {
                DynamicObject tempInvoice = relation.getInvoice();
                Date tempChangeTime = tempInvoice.getDate("changesynstatustime");
                if (EmptyUtils.isNotEmpty(tempChangeTime)) {
                    DynamicObject nowInvoice = allInvoiceMap.get(relation.getInvoiceId());
                    // The stored status-change time must equal the one on the relation's invoice;
                    // if it changed in between, the invoice is not marked. Relations whose invoice
                    // has no such time are skipped.
                    if (nowInvoice != null && tempChangeTime.equals(nowInvoice.get("changesynstatustime"))) {
                        nowInvoice.set("synstatus", "hassynchro");
                        toSaveInvoices.add(nowInvoice);
                    }
                }
            }
        }
        if (EmptyUtils.isNotEmpty(toSaveInvoices)) {
            // All marked invoices are written in one update call.
            SaveServiceHelper.update(toSaveInvoices.toArray(new DynamicObject[0]));
            logger.info("UpdateInvoiceCloudHelp updateInvoice : update invoice bill synstatus success ");

        } else {
            logger.info("UpdateInvoiceCloudHelp updateInvoice : toSaveInvoices is null , not need to update invoice ");
        }
    }

    public static void genVoucher(VoucherRelation relation, OperationResult operationResult) {
        // Only the exact text "true" selects InvoiceCloudXH, otherwise InvoiceCloud; a fresh
        // instance is made per call.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
        AbstractInvoiceCloud invoiceCloud = isXH ? new InvoiceCloudXH() : new InvoiceCloud();
        invoiceCloud.genVoucher(relation, operationResult);
    }

    public static List<InvoiceVO> queryInvStatus(DynamicObject[] dataEntities) {
        // Same choice of implementation as genVoucher.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
        AbstractInvoiceCloud invoiceCloud = isXH ? new InvoiceCloudXH() : new InvoiceCloud();
        return invoiceCloud.queryInvStatus(dataEntities);
    }


    /**
     * Returns one relation per invoice, in input order. When no invoice has a downstream payable
     * bill, or no tracker row exists, the list is returned before any voucher is looked up, and
     * those relations carry no voucher data.
     */
    public static List<VoucherRelation> initArgs(DynamicObject[] invoiceBills) {
        // 初始化参数
        List<VoucherRelation> voucherRelationList = new ArrayList<>(invoiceBills.length);
        Set<Long> allInvoiceIds = new HashSet<>(invoiceBills.length);
        for (DynamicObject invoiceBill : invoiceBills) {
            VoucherRelation relation = new VoucherRelation();
            Long invoiceId = invoiceBill.getLong("id");
            relation.setInvoiceId(invoiceId);
            relation.setInvoice(invoiceBill);
            voucherRelationList.add(relation);
            allInvoiceIds.add(invoiceId);
        }
        // Maps each invoice id to the ap_finapbill ids reached from it through downstream
        // relations.
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_invoice", allInvoiceIds.toArray(new Long[0]), "ap_finapbill", "ap_finapbill");
        Set<Long> allApBillIds = new HashSet<>(targetBillIdMap.size());
        for (VoucherRelation relation : voucherRelationList) {
            Long invoiceId = relation.getInvoiceId();
            Set<Long> apBillIds = targetBillIdMap.get(invoiceId);
            if (EmptyUtils.isNotEmpty(apBillIds)) {
                allApBillIds.addAll(apBillIds);
            }
            // Invoices with no payable bill get a null or empty set here and are skipped when
            // vouchers are assigned.
            relation.setBillIds(apBillIds);
        }

        if (EmptyUtils.isEmpty(allApBillIds)) {
            logger.info("UpdateInvoiceCloudHelp initArgs : allApBillIds is null.");
            return voucherRelationList;

        } else {
            // 查询关联凭证
            // source -> voucherId
            DynamicObject[] dapTrackers = BusinessDataServiceHelper.load("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{new QFilter("sourcebillid", "in", allApBillIds)});
            if (dapTrackers.length == 0) {
                logger.info("UpdateInvoiceCloudHelp initArgs : dapTrackers is null,don't have any voucher");
                return voucherRelationList;
            }
            // voucher 映射关系
            Map<Long, Set<Long>> voucherRelationMap = new HashMap<>(dapTrackers.length);
            Set<Long> allVoucherId = new HashSet<>(dapTrackers.length);

            // Groups tracker rows into payable bill id to voucher ids; a bill may have several
            // vouchers, and a repeated pair has no effect.
            for (DynamicObject dapTracker : dapTrackers) {
                Long sourceBillId = dapTracker.getLong("sourcebillid");
                Long voucherId = dapTracker.getLong("voucherid");

                Set<Long> voucherIds = voucherRelationMap.get(sourceBillId);
                if (voucherIds == null) {
                    voucherIds = new HashSet<>(16);
                }
                voucherIds.add(voucherId);
                // 记录所有的voucherId
                allVoucherId.add(voucherId);
                voucherRelationMap.put(sourceBillId, voucherIds);
            }
            // All vouchers are fetched in one load, keyed by id below.
            DynamicObject[] voucherBills = BusinessDataServiceHelper.load("gl_voucher", "id,period,billno,bizdate,bookeddate",
                    new QFilter[]{new QFilter("id", "in", allVoucherId)});
            Map<Long, DynamicObject> voucherMap = Arrays.stream(voucherBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            for (VoucherRelation relation : voucherRelationList) {
                Set<Long> billIds = relation.getBillIds();
                if (ObjectUtils.isEmpty(billIds)) {
                    continue;
                }
                List<DynamicObject> voucherBillList = new ArrayList<>(billIds.size());
                Set<Long> allVoucherIdInRelation = new HashSet<>(billIds.size());
                // Vouchers of every payable bill behind the invoice are pooled; the id set drops
                // repeats while the array keeps one entry per bill and voucher pair.
                for (Long billId : billIds) {
                    Set<Long> voucherIds = voucherRelationMap.get(billId);
                    if (EmptyUtils.isNotEmpty(voucherIds)) {
                        for (Long voucherId : voucherIds) {
                            voucherBillList.add(voucherMap.get(voucherId));
                        }
                        allVoucherIdInRelation.addAll(voucherIds);
                    }
                }
                relation.setVoucherIds(allVoucherIdInRelation);
                relation.setVouchers(voucherBillList.toArray(new DynamicObject[0]));
            }

            logger.info("UpdateInvoiceCloudHelp initArgs : final voucherRelationList is " + voucherRelationList);
            return voucherRelationList;
        }


    }


}
