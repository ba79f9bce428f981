/*
 * Blocks un-auditing of payable invoices that are still tied to downstream payables. The first
 * loop collects the invoice ids and caches each org's ap_001 parameter. Three batch lookups
 * follow: payables pushed from each invoice, with their status; invoices referenced by payables
 * with an assigning source type; and draft payables that have already pushed payment bills. The
 * second loop checks each invoice against these results, and one invoice can collect several
 * messages.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 发票反审核校验器  - 操作方案
 *
 */
public class InvoiceUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        Set<Long> invoiceIds = new HashSet<>(64);
        Map<Long, Boolean> ap001Map = new HashMap<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();

            long orgId = invoice.getLong("org.id");
            invoiceIds.add(invoice.getLong("id"));

            // The ap_001 value is read once per org. The key set also serves as the org filter for
            // the assignment query. When the value is false, any downstream payable blocks
            // unaudit, whatever its status.
            ap001Map.computeIfAbsent(orgId, t -> SystemParameterHelper.getParameterBoolean(orgId, "ap_001"));
        }

        //获取发票生成的下游单据
        Map<Long, List<DynamicObject>> invToFinApMap = getInvToFinApMap(invoiceIds);

        //构建指定下游应付单
        Set<Long> finAssignInvIds = getInvoiceToAssMap(invoiceIds, ap001Map.keySet());

        //发票对应应付单删除也生成了收付款单的集合
        Set<Long> returnFinApIds = this.getReturnFinApIds(invToFinApMap);

        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();

            // A non-empty finentry is enough to reject, whatever its rows contain.
            DynamicObjectCollection finEntries = entity.getDataEntity().getDynamicObjectCollection("finentry");
            //校验分录是否选择了下游关联单据
            if (!finEntries.isEmpty()) {
                this.addErrorMessage(entity, ResManager.loadKDString("已指定应付不能反审核，请先取消指定",
                        "InvoiceUnauditValidator_2", "fi-ap-opplugin", new Object[]{}));
            }
            // These invoices are referenced from a payable's invoice entry whose source type is
            // neither by-invoice nor invoice-collect.
            if (finAssignInvIds.contains(invoice.getLong("id"))) {
                addErrorMessage(entity, ResManager.loadKDString("财务应付已指定不能反审核，请先取消指定",
                        "InvoiceUnauditValidator_3", "fi-ap-opplugin", new Object[]{}));
            }

            boolean ap001 = ap001Map.getOrDefault(invoice.getLong("org.id"), false);
            //反审核是否需要删除应付单
            //如果是删除
            //1、应付是否包含非暂存的应付单
            //2、如果包含的话，是否生成的收付款，如果是，则不允许删除
            //如果是不删除
            //1、应付是否包含非暂存的应付单，不允许反审核
            List<DynamicObject> finBills = invToFinApMap.get(invoice.getLong("id"));
            // There is nothing left to check when the invoice has no mapped payables, either
            // because the key is absent or because the list is empty.
            if (ObjectUtils.isEmpty(finBills)) {
                //获取不到下游单据。直接执行反核
                continue;
            }
            Set<String> billStatusList = finBills.stream().map(bill -> bill.getString("billstatus")).collect(Collectors.toSet());
            // This fires when any downstream payable is not in status A.
            if (billStatusList.stream().anyMatch(status -> !"A".equals(status))) {
                addErrorMessage(entity, ResManager.loadKDString("下游财务应付单状态为非暂存状态，不能进行反审核操作！",
                        "InvoiceUnauditValidator_0", "fi-ap-opplugin", new Object[]{}));
            }

            //检测下游单据状态是否可删
            for (DynamicObject finBill : finBills) {
                // With ap_001 on, a draft payable that has already pushed a payment bill blocks
                // unaudit. The message is added once per such payable, so two of them repeat it.
                if (ap001 && "A".equals(finBill.getString("billstatus"))
                        && returnFinApIds.contains(finBill.getLong("id"))) {
                    addErrorMessage(entity, ResManager.loadKDString("下游单据不满足删除条件，本单不允许反审核。",
                            "InvoiceUnauditValidator_4", "fi-ap-opplugin", new Object[]{}));
                }
            }

            // An invoice can receive both this message and the non-draft message.
            if (!ap001) {
                //不删除应付单，直接弹错误
                addErrorMessage(entity, ResManager.loadKDString("已存在下游单据，不能反审核",
                        "InvoiceUnauditValidator_1", "fi-ap-opplugin", new Object[]{}));
            }
        }


    }


    /**
     * Returns the ids of status-A payables that have pushed at least one cas_paybill. For example,
     * payables 11 (A) and 12 (C) send only 11 to BOTP; the result is {11} if 11 has a payment
     * bill, otherwise it is empty.
     */
    private Set<Long> getReturnFinApIds(Map<Long, List<DynamicObject>> invToFinApMap) {
        if (ObjectUtils.isEmpty(invToFinApMap)) {
            return new HashSet<>(2);
        }

        Set<Long> allFinApBillIds = new HashSet<>(64);
        for (Map.Entry<Long, List<DynamicObject>> entrySet : invToFinApMap.entrySet()) {
            List<DynamicObject> finApBills = entrySet.getValue();
            for (DynamicObject finApBill : finApBills) {
                if ("A".equals(finApBill.getString("billstatus"))) {
                    allFinApBillIds.add(finApBill.getLong("id"));
                }
            }
        }

        if (ObjectUtils.isEmpty(allFinApBillIds)) {
            return new HashSet<>(2);
        }

        // The map is keyed by source payable id, so its keys are exactly the draft payables that
        // have payment-bill targets.
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_finapbill", allFinApBillIds.toArray(new Long[]{}),
                "cas_paybill", "cas_paybill");
        return targetBillIdMap.keySet();
    }


    /**
     * Flags an invoice when any payable line in the batch's orgs references it with a source type
     * other than by-invoice or invoice-collect.
     */
    private Set<Long> getInvoiceToAssMap(Set<Long> invoiceIds, Set<Long> orgIds) {
        QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
        filter.and(new QFilter("org", "in", orgIds));
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,inventry.invid,inventry.i_srctype", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(finApBills)) {
            return new HashSet<>(2);
        }
        Set<Long> finAssignInvIds = new HashSet<>(64);

        for (DynamicObject finApBill : finApBills) {
            String iSrcType = finApBill.getString("inventry.i_srctype");
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(iSrcType)
                    && !InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)) {
                finAssignInvIds.add(finApBill.getLong("inventry.invid"));
            }
        }

        return finAssignInvIds;
    }


    /**
     * Builds a map from invoice id to payable rows (id and billstatus). It first finds the pushed
     * payables through BOTP, then reads all their statuses with a single query. Invoices without
     * targets are absent from the map.
     */
    private Map<Long, List<DynamicObject>> getInvToFinApMap(Set<Long> invoiceIds) {

        Map<Long, List<DynamicObject>> invToFinApMap = new HashMap<>(64);
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_invoice", invoiceIds.toArray(new Long[]{}),
                "ap_finapbill", "ap_finapbill");

        if (ObjectUtils.isEmpty(targetBillIdMap)) {
            return invToFinApMap;
        }

        Set<Long> allFinApBillIds = new HashSet<>(64);

        for (Map.Entry<Long, Set<Long>> entrySet : targetBillIdMap.entrySet()) {
            allFinApBillIds.addAll(entrySet.getValue());
        }

        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billstatus",
                new QFilter[]{new QFilter("id", "in", allFinApBillIds)});
        if (ObjectUtils.isEmpty(finApBills)) {
            return invToFinApMap;
        }

        // Indexes the rows by id so that each BOTP target id resolves to its status row.
        Map<Long, DynamicObject> billStatusMap = finApBills.stream().collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));

        for (Map.Entry<Long, Set<Long>> entrySet : targetBillIdMap.entrySet()) {
            Long invoiceId = entrySet.getKey();
            Set<Long> finApBillIds = entrySet.getValue();

            List<DynamicObject> apBills = invToFinApMap.getOrDefault(invoiceId, new ArrayList<>(64));
            for (Long finApBillId : finApBillIds) {
                apBills.add(billStatusMap.get(finApBillId));
            }
            invToFinApMap.put(invoiceId, apBills);
        }

        return invToFinApMap;
    }
}
