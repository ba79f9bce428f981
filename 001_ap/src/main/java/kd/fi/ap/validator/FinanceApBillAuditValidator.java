/*
 * Checks financial payable bills before audit and adds a message to each bill that breaks a rule.
 * For each bill it checks three things in order: the retention rate against whether a code rule
 * exists for the bill's org, the retention amount against the unsettled amount, and each invoice
 * entry against invoice records that InvoiceHelper loads once for the whole batch. Code-rule
 * lookups are cached by entity and org in hasNumberMap for as long as this validator instance
 * lives.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;

public class FinanceApBillAuditValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // The invoice records are loaded once for the whole batch, not per bill, so every bill's
        // invoice entries are checked against the same set.
        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);
        for (ExtendedDataEntity data : datas) {
            DynamicObject finBill = data.getDataEntity();
            //控制参数:编码规则是否没有该组织的编码规则，质保金比例不为0,则不允许审核。
            long orgPk = (long) finBill.getDynamicObject("org").getPkValue();
            // The && runs the code-rule lookup only after the rate test passes, so a bill with a
            // zero or negative rate never triggers a lookup.
            if (finBill.getBigDecimal("premiumrate").compareTo(BigDecimal.ZERO) > 0 && !hashNumber("ap_finapbill", orgPk)) {
                addMessage(data, ResManager.loadKDString("财务应付单没有编码规则，不允许审核质保金比例不为0的应付单", "FinanceApBillAuditValidator_1", "fi-ap-opplugin", new Object[0]));
            }
            BigDecimal premiumAmt = finBill.getBigDecimal("premiumamt");
            BigDecimal unsettleAmt = finBill.getBigDecimal("unsettleamount");
            // Example: a retention amount of 50 with an unsettled amount of 30 adds the message. A
            // retention amount of 0 is skipped whatever the unsettled amount is.
            if (premiumAmt.compareTo(BigDecimal.ZERO) > 0 && premiumAmt.compareTo(unsettleAmt) > 0) {
                addMessage(data, ResManager.loadKDString("质保金金额大于整单未结算金额，不允许审核。", "FinanceApBillAuditValidator_2", "fi-ap-opplugin", new Object[0]));
            }
            DynamicObjectCollection inventries = finBill.getDynamicObjectCollection("inventry");
            if(!inventries.isEmpty()){
                // The keys are invoice ids and the values are the bill numbers shown on each
                // entry. Collectors.toMap throws IllegalStateException if two entries carry the
                // same invid.
                Map<Long,String> invoiceBillNoMap = inventries.stream().collect(Collectors.toMap(e ->  e.getLong("invid"), e -> e.getString("i_billno")));
                String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap,invoiceMap.values().toArray(new DynamicObject[0]));
                if(!ObjectUtils.isEmpty(errorMessage)){
                    addMessage(data,errorMessage);
                }
            }
        }
    }

    private Map<String, Boolean> hasNumberMap = new HashMap<>(2);

    /**
     * Returns whether a code rule exists for the entity in the org, using a new empty bill of that
     * entity for the lookup. The key joins entity and org, for example "ap_finapbill-1001", so
     * each pair is looked up at most once. A false result is cached as well, because get returns
     * the stored Boolean rather than null.
     */
    private boolean hashNumber(String entityKey, long orgPk) {
        String key = entityKey + "-" + orgPk;
        if (hasNumberMap.get(key) != null) {
            return hasNumberMap.get(key);
        }
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityKey);
        boolean hasNumber = CodeRuleServiceHelper.isExist(entityKey, newBill, String.valueOf(orgPk));
        hasNumberMap.put(key, hasNumber);
        return hasNumber;
    }
}
