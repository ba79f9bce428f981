/*
 * Checks each payable bill before an invoice difference adjustment. It first loads the tolerance
 * parameters for each organization, the linked invoices, and, in one query, which payable bills
 * reference each invoice. It then walks the bills. A bill is rejected when it has no invoice rows
 * or has a nonzero settled amount. It is also rejected when its amount, tax or price-tax total
 * differs from the invoice sums by more than the tolerance, or when all three match exactly.
 * InvoiceHelper.validatorInvoiceExist returning a message adds a fatal error, and an invoice
 * listed on several payable bills adds another error.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单发票调差校验
 */
public class FinApBillInvDiffAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<Long> orgIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("org.id"))
                .distinct().collect(Collectors.toList());
        // Parameters are fetched once for all distinct organizations. A bill whose organization
        // gets no parameter map is skipped below without any check.
        Map<Long, Map<String, Object>> appParameters = SystemParameterHelper.batchGetAppParameters(false, orgIds, new String[]{"ap_024", "ap_022", "ap022_condition"});

        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);
        // Built from the invoice ids of the whole batch, so the shared-invoice check needs no
        // query per bill.
        Map<Long, Set<Long>> invoiceToFinMap = getInvoiceAssignOthers(orgIds, invoiceMap.keySet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();

            long orgId = finApBill.getLong("org.id");
            Map<String, Object> parameterMap = appParameters.get(orgId);
            if (ObjectUtils.isEmpty(parameterMap)) {
                continue;
            }
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            BigDecimal settleAmount = finApBill.getBigDecimal("settleamount");
            if (invEntry.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("应付单未关联发票，无法调差。", "FinApBillInvDiffAdjustValidator_0", "fi-ap-opplugin"));
                continue;

            }
            // Any settled amount, positive or negative, blocks the adjustment. This check runs
            // before the invoice totals are summed.
            if (settleAmount.signum() != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("应付单已结算，无法调差。", "FinApBillInvDiffAdjustValidator_1", "fi-ap-opplugin"));
                continue;
            }
            BigDecimal billAmount = finApBill.getBigDecimal("amount");
            BigDecimal billTax = finApBill.getBigDecimal("tax");
            BigDecimal billPriceTaxAmt = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal totalInvAmount = BigDecimal.ZERO;
            BigDecimal totalInvTax = BigDecimal.ZERO;
            BigDecimal totalInvPriceTaxAmt = BigDecimal.ZERO;
            Map<Long, String> invoiceBillNoMap = new HashMap<>();
            // Sums the three invoice figures over all invoice rows and records each invoice id
            // with its bill number. If an invid repeats, the last row's number is kept.
            for (DynamicObject invRow : invEntry) {
                totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                invoiceBillNoMap.put(invRow.getLong("invid"), invRow.getString("i_billno"));
            }
            //　金额 税额 价税合计差值超过调差范围，无法调差
            BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));
            // Each of the three differences is compared with the same tolerance on its own, in
            // absolute value. Example: with tolerance 1, bill amount 100 and invoice amounts 60 +
            // 40.5, the difference is 0.5 and passes, while 101.5 would fail.
            if (totalInvAmount.subtract(billAmount).abs().compareTo(diffRang) > 0
                    || totalInvTax.subtract(billTax).abs().compareTo(diffRang) > 0
                    || totalInvPriceTaxAmt.subtract(billPriceTaxAmt).abs().compareTo(diffRang) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("应付与发票的金额、税额、价税合计差额超过了容差范围，无法调差。"
                        , "FinApBillInvDiffAdjustValidator_2", "fi-ap-opplugin"));
                continue;

            }
            // Reached only when all differences are within tolerance. Together with the check
            // above, an adjustment therefore needs at least one nonzero difference that is no
            // larger than the tolerance.
            if (totalInvAmount.compareTo(billAmount) == 0 && totalInvTax.compareTo(billTax) == 0
                    && totalInvPriceTaxAmt.compareTo(billPriceTaxAmt) == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("应付与发票的金额、税额、价税合计一致，无需调差。"
                        , "FinApBillInvDiffAdjustValidator_3", "fi-ap-opplugin"));
                continue;
            }
            // 校验发票是否存在
            String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoiceMap.values().toArray(new DynamicObject[0]));
            // The fatal message does not end this iteration, so the shared-invoice check below
            // still runs for the bill.
            if (!ObjectUtils.isEmpty(errorMessage)) {
                // 使用严重错误阻断操作
                addFatalErrorMessage(dataEntity, errorMessage);
            }
            for (DynamicObject invRow : invEntry) {
                Set<Long> finApBillIds = invoiceToFinMap.get(invRow.getLong("invid"));
                // The set holds every payable bill in the queried organizations that lists this
                // invoice, the current bill included. A size above one means another bill also
                // uses it. The break keeps it to one message per bill.
                if (!ObjectUtils.isEmpty(finApBillIds) && finApBillIds.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("收票单同时被多张应付单据指定，应付无法调差。", "FinApBillInvDiffAdjustValidator_4", "fi-ap-opplugin"));
                    break;
                }
            }

        }
    }


    /**
     * Maps each invoice id to the ids of payable bills in the given organizations whose invoice
     * rows contain it. The ids go into a set, so a bill with the same invoice on several rows is
     * counted once.
     */
    private Map<Long, Set<Long>> getInvoiceAssignOthers(List<Long> orgIds, Set<Long> invoiceIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("inventry.invid", "in", invoiceIds);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("getInvoiceAssignOthers", "ap_finapbill", "id,inventry.invid",
                new QFilter[]{filter}, "");
        Map<Long, Set<Long>> result = new HashMap<>(64);
        for (Row row : queryDataSet) {
            Long invId = row.getLong("inventry.invid");
            Set<Long> finApBillIds = result.getOrDefault(invId, new HashSet<>(64));
            finApBillIds.add(row.getLong("id"));
            result.put(invId, finApBillIds);
        }
        return result;
    }

}
