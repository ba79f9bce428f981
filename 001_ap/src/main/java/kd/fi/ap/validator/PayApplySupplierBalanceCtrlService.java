/*
 * Checks pay applications against supplier balances, keyed by settlement org, supplier and
 * currency. For each key it sums the approved amounts of the submitted rows, adds the unpaid
 * remainder of other in-flight applications, and compares the total with the balance from
 * SupplierBalanceQueryService. execute returns the list of over-limit messages, or null when there
 * is nothing to check. The history lookup and the balance query both depend on the totals map and
 * param list that doValidator fills first.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.SupplierBalanceQueryService;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

/**
 * 供应商余额（应付单未付款余额+ 付款申请单未付款余额总和）超限校验
 * 
 */
public class PayApplySupplierBalanceCtrlService implements IExecCtrlService<Object> {

    @Override
    public <T> T execute(Object... param) {
        if (param == null || param.length == 0) {
            return null;
        }
        // The varargs array itself is cast, so the caller must pass a DynamicObject[] as the whole
        // argument.
        DynamicObject[] bills = (DynamicObject[])param;
        return (T) doValidator(bills);
    }

    private List<String> doValidator(DynamicObject[] bills) {
        List<String> result = new ArrayList<>(16);
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
        Set<Long> orgIds = new HashSet<Long>(16);
        Set<Long> asstactIds = new HashSet<Long>(16);
        Map<Long, String> orgNameMap = new HashMap<Long, String>(16);
        Map<Long, String> supplierName = new HashMap<Long, String>(16);
        Map<String, BigDecimal> supplierUnPaidAmtMap = new HashMap<String, BigDecimal>(16);
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            orgIds.add(orgId);
            orgNameMap.put(orgId, bill.getString("settleorg.name"));
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String payType = row.getString("e_paymenttype.biztype");
                // Rows whose payment biztype is 202 are skipped here and in the history query, so
                // they never count toward the total.
                if ("202".equals(payType)) {
                    continue;
                }
                String asstactType = row.getString("e_asstacttype");
                if ("bd_supplier".equals(asstactType)) {
                    Long asstactId = row.getLong("e_asstact.id");
                    asstactIds.add(asstactId);
                    supplierName.put(asstactId, row.getString("e_asstact.name"));
                    // The same orgId_supplierId_currencyId string is rebuilt from the history rows
                    // and from the service result, so all three sources match on it.
                    String key = orgId + "_" + asstactId + "_" + currencyId;
                    BigDecimal upPaidAmt = row.getBigDecimal("e_approvedamt");
                    BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
                    // The first row for a key seeds the total and adds the key's only query param.
                    // For example, rows of 300 and 200 for the same key give one param and a total
                    // of 500.
                    if (sumUnPaidAmt == null) {
                        supplierUnPaidAmtMap.put(key, upPaidAmt);
                        Map<String, Object> param = new HashMap<String, Object>(16);
                        param.put("org", orgId);
                        param.put("asstact", asstactId);
                        param.put("currency", currencyId);
                        params.add(param);
                    } else {
                        supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(upPaidAmt));
                    }
                    
                }
            }
        }
        
        // Null is returned when no row names a supplier or every supplier row is type 202.
        if(supplierUnPaidAmtMap.size() == 0) {
            return null;
        }
        //供应商未付款余额= 系统在途金额+ 本次提交金额
        getSupplierUnPaidAmt(orgIds, asstactIds, supplierUnPaidAmtMap, billIds);
        
        SupplierBalanceQueryService service = new SupplierBalanceQueryService();
        List<Map<String, Object>> supplierBalance = service.queryBalance(params);
        for (Map<String, Object> map : supplierBalance) {
            String key = map.get("org")+"_"+map.get("asstact")+"_"+map.get("currency");
            BigDecimal unPaidAmt = supplierUnPaidAmtMap.get(key);
            if(unPaidAmt != null) {
                // Continuing the example: if history adds 300, the total is 800. A balance of 700
                // gives dif 100 and a message, while a balance of 800 or more gives none.
                BigDecimal dif = unPaidAmt.subtract((BigDecimal)map.get("balanceamt"));
                if(dif.compareTo(BigDecimal.ZERO) > 0) {
                    String message = String.format(
                            ResManager.loadKDString("组织：%1$s，供应商：%2$s，将超额 %3$s", "PayApplySupplierBalanceSubmitValidator_0",
                                    "fi-arapcommon", new Object[] {}),
                            orgNameMap.get(map.get("org")),
                            supplierName.get(map.get("asstact")), dif); 
                    result.add(message);
                }
            }
        }

        // An empty list means every key is within its balance.
        return result;
    }
    
    /**
     * 查询已提交或已审核、未付款或付款中的其他付款申请单，将其供应商未付款金额累加到供应商未付余额集合
     * @param orgIds     结算组织id
     * @param asstactIds 供应商id
     * @param supplierUnPaidAmtMap 供应商未付余额集合，key为 组织id_供应商id_币别id
     * @param billIds 本次提交的单据id
     */
    private void getSupplierUnPaidAmt(Set<Long> orgIds, Set<Long> asstactIds,
        Map<String, BigDecimal> supplierUnPaidAmtMap, Set<Long> billIds) {
        
        QFilter orgFilter = new QFilter("settleorg", "in", orgIds);
        QFilter payStatusFilter = new QFilter("paystatus", "in", new String[] {"Unpaid", "Inpayment"});
        QFilter statusFilter = new QFilter("billstatus", "in", new String[] {"B", "C"});
        QFilter asstactFilter = new QFilter("entry.e_asstact", "in", asstactIds);
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_payapply", 
                "id,settleorg,settlecurrency,entry.e_asstact,entry.e_approvedamt,entry.e_paidamt,entry.e_paymenttype.biztype", 
                new QFilter[] {orgFilter, payStatusFilter, statusFilter, asstactFilter});
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            String payType = bill.getString("entry.e_paymenttype.biztype");
            // Bills in this batch are skipped because their rows were already summed from memory.
            if(!billIds.contains(billId) && !"202".equals(payType)) {
                String key = bill.getLong("settleorg")+"_"+bill.getLong("entry.e_asstact")+"_"+bill.getLong("settlecurrency");
                BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
                // Only keys already present from the submitted rows are updated, so other
                // combinations in the history rows are ignored.
                if(sumUnPaidAmt == null) {
                    continue;
                }
                BigDecimal approvedamt = bill.getBigDecimal("entry.e_approvedamt");
                BigDecimal paidamt = bill.getBigDecimal("entry.e_paidamt");
                
                // Each history entry adds approved minus paid: approved 400 and paid 100 adds 300.
                BigDecimal curBillUnPaidAmt = approvedamt.subtract(paidamt);
                supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(curBillUnPaidAmt));
        
            }
        }
        
    }

}
