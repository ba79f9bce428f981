/*
 * Checks, inside a transaction, whether the amounts about to be settled against source bill
 * entries stay within each entry's limit. validate parses a JSON array of parameters and keys each
 * settle amount by its source entry id. It then loads only the fields that getSelectors lists for
 * the source type taken from the first parameter. validateBill reports whether any matched entry's
 * locked amount plus its settle amount exceeds that entry's cap. A breach yields a failure result
 * with code "999". Any exception is logged, marks the transaction for rollback and is returned as
 * an exception result.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.DisposeValidateParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * 付款申请单，收款合同上联动生成的付款核销单，参与付款单/实际应收单核销时，单据的金额校验。
 */
public class DisposeValidateApi {
    private static final Log logger = LogFactory.getLog(DisposeValidateApi.class);

    /**
     * 付款申请单，收款合同上联动生成的付款核销单，参与付款单/实际应收单核销时，单据的金额校验。
     * @param param 付款申请单id和分录id，付款核销单分录id和当前核销金额
     * @return 校验结果
     */
    public Result validate(String param) {
        // The try-with-resources closes the transaction handle on every return path, including the
        // one taken after markRollback in the catch block.
        try (TXHandle txHandle = TX.required("validateApi")) {
            try {
                logger.info("DisposeValidateApi.validate param:" + param);
                List<DisposeValidateParam> params = JSON.parseArray(param, DisposeValidateParam.class);
                // The source type is read from the first parameter only and applied to every id in
                // the batch. An empty array throws here and is returned through the catch block as
                // Result.ex.
                String sourceType = params.get(0).getSourceType();
                Map<Long, DisposerInfo> billMap = new HashMap<>(8);
                Set<Long> sourceIdSet = new HashSet<>(params.size());
                for (DisposeValidateParam disposeValidateParam : params) {
                    Long sourceEntryId = disposeValidateParam.getSourceEntryId();
                    Long sourceId = disposeValidateParam.getSourceId();
                    BigDecimal disposeAmt = disposeValidateParam.getEntryRefundAmt();
                    // The map is keyed by entry id, so when two parameters name the same entry the
                    // later amount replaces the earlier one rather than adding to it. Example:
                    // amounts 100 and 50 for entry 7 leave 50.
                    billMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt));
                    sourceIdSet.add(sourceId);
                }
                // The selector string is the comma-joined field list, e.g.
                // "id,entry.id,entry.e_approvedamt,entry.lockedamt" for a payment application.
                DynamicObject[] bills = BusinessDataServiceHelper.load(sourceType, String.join(",", getSelectors(sourceType)),
                        new QFilter[]{new QFilter("id", "in", sourceIdSet.toArray())});
                //校验是否能进行应收核销
                boolean validateResult = validateBill(billMap, bills, sourceType);
                logger.info("DisposeValidateApi.validate result:sourceType:" + sourceType + "---" + validateResult);
                // A false result returns a business failure without marking rollback. Only
                // exceptions reach markRollback.
                if (!validateResult) {
                    return Result.fail("999", ResManager.loadKDString("付款申请单.单据体.已付款金额需≤付款申请单.单据体.核准金额，请检查后操作。",
                            "DisposeValidateApi_0", "fi-ap-service"));
                }
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
                return Result.ex(e);
            }
        }

    }

    /**
     * Returns false at the first entry whose locked amount plus incoming settle amount is strictly
     * greater than its cap, and true otherwise. Entries not named in billMap, and source types the
     * switch does not list, pass. Example: locked 300 plus settle 200 against an approved 500
     * gives 500, which is not greater, so it passes. A settle of 201 fails.
     */
    private boolean validateBill(Map<Long, DisposerInfo> billMap, DynamicObject[] bills, String sourceType){
        switch (sourceType) {
            case "ap_payapply":
                // Payment application rows are checked against the approved amount e_approvedamt.
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        DisposerInfo disposerInfo = billMap.get(entryId);
                        if (disposerInfo != null) {
                            BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                            //锁定金额+本次核销金额不能超过核准金额
                            BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                            if (expectAmt.compareTo(entry.getBigDecimal("e_approvedamt")) > 0) {
                                return false;
                            }
                        }
                    }
                }
                break;
            case "ar_finarbill":
                for (DynamicObject bill : bills) {
                    // The settlement parameter is looked up for each bill's own org. Bills from
                    // different orgs in one call may therefore be checked at different levels,
                    // detail rows or plan rows.
                    Long orgId = bill.getLong("org.id");
                    //结算参数为1时按明细分录校验 锁定金额+本次核销金额 not > 应收金额，
                    //否则按收款计划校验 计划锁定金额+本次核销金额 not > 计划应收金额
                    if (ArApHelper.getArSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("e_lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_recamount")) > 0) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        // Plan level compares the plan's locked amount plus the settle amount with
                        // the plan amount, so the ids in billMap must then be plan row ids.
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }

                    }
                }
                break;
            case "ap_finapbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    //结算参数为1时按明细分录校验 锁定金额+本次核销金额 not > 应付金额，
                    //否则按付款计划校验 计划锁定金额+本次核销金额 not > 计划应付金额
                    if (ArApHelper.getApSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_pricetaxtotal")) > 0) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 根据不同的源单类型，获取需要加载的属性
     * @param sourceType 源单类型
     * @return 需要加载的属性
     */
    private List<String> getSelectors(String sourceType){
        List<String> selectors = new ArrayList<>(4);
        switch (sourceType) {
            case "ap_payapply":
                selectors.add("id");
                selectors.add("entry.id");
                selectors.add("entry.e_approvedamt");
                selectors.add("entry.lockedamt");
                break;
            case "ar_finarbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("entry.e_recamount");
                selectors.add("entry.e_lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
            case "ap_finapbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("detailentry.e_pricetaxtotal");
                selectors.add("detailentry.lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
            default:
                break;
        }
        return selectors;
    }

    /**
     * Holds the source bill id and settle amount for one entry. validateBill reads only the
     * amount.
     */
    private static class DisposerInfo{
        private Long sourceId;
        private BigDecimal disposeAmt;

        public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
            this.sourceId = sourceId;
            this.disposeAmt = disposeAmt;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public void setSourceId(Long sourceId) {
            this.sourceId = sourceId;
        }

        public BigDecimal getDisposeAmt() {
            return disposeAmt;
        }

        public void setDisposeAmt(BigDecimal disposeAmt) {
            this.disposeAmt = disposeAmt;
        }
    }
}
