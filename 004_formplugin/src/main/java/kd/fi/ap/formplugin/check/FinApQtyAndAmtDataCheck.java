/*
 * Runs consistency checks over an ap_finapbill's settlement amounts and verification figures, all
 * writing into one shared DataCheckResult. returnResult runs the header check first. The header
 * check, when it passes, also compares the header against the sums of detailentry and planentity.
 * Only if that passes does returnResult run the per-line check and then the per-plan-row check.
 * Each step sets success false with a message on the first violation, and later steps run only
 * while the result still passes.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.AmountUtils;

/**
 * Holds no state; every method works only on the bill and result passed in and returns that same
 * result object.
 */
public class FinApQtyAndAmtDataCheck {

    /**
     * 单据头结算金额校验
     * 单据头结算的可行性校验【正数：结算金额<=金额；非正数：结算金额>=金额】
     * 单据头：金额-结算金额=未结算金额
     * 通过后再校验明细行结算金额汇总、计划行结算金额汇总
     */
    public DataCheckResult billHeaderAmount(DynamicObject bill, DataCheckResult result) {
        BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        // 金额-结算金额=未结算金额，相等为一致性校验通过
        boolean subTax = priceTaxTotal.subtract(settAmount).compareTo(unSettAmount) == 0;
           // The positive branch allows settled up to the total. With total 100, settled 30 and
           // unsettled 70, the header passes. With settled 120 and unsettled -20, the subtraction
           // still holds, but 120 > 100 fails.
           boolean pricelimtZero = subTax && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0
            && settAmount.compareTo(priceTaxTotal) <= 0;
        // The non-positive branch flips the bound. With total -50, settled -20 and unsettled -30,
        // the header passes. With settled -60 and unsettled 10, it fails because -60 < -50. A zero
        // total needs settled >= 0 and unsettled equal to minus settled.
        boolean priceoverZero = subTax && priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0
            && settAmount.compareTo(priceTaxTotal) >= 0;
        // The two branches are mutually exclusive on the sign of the total, so the header fails
        // only when neither the positive rule nor the non-positive rule holds.
        if (!pricelimtZero && !priceoverZero) {
            result.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("财务应付超额结算或未结算超有效范围,请检查！", "FinApSettNotExcDataCheck_0", "fi-ap-formplugin"));
            result.setErrorMessage(msg);
        } else {
            // The sum checks run only after the header's own arithmetic holds. Plan rows are
            // compared only when the detail rows already match.
            result = this.sumEntryAmt(bill, result);
            if (result.isSuccess()) {
                result = this.sumPlanEntryAmt(bill, result);
            }
        }
        return result;
    }

    /**
     * 校验表体计划行结算金额汇总,不通过设置失败信息,通过往下传递
     */
    public DataCheckResult sumPlanEntryAmt(DynamicObject bill, DataCheckResult result) {
        String billName = bill.getDynamicObjectType().getDisplayName().get("zh_CN"); // 单据名称
        BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        BigDecimal sumPlanSettAmt = BigDecimal.ZERO;
        BigDecimal sumPlaUnSettAmt = BigDecimal.ZERO;
        // A missing or empty plan collection leaves both sums at zero, so the header's settled and
        // unsettled amounts must then both be zero to pass.
        DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("planentity"); // 计划行
        if (null != entryColls && entryColls.size() > 0) { // 存在计划行
            for (DynamicObject entry : entryColls) {
                sumPlanSettAmt = sumPlanSettAmt.add(entry.getBigDecimal("plansettledamt"));
                sumPlaUnSettAmt = sumPlaUnSettAmt.add(entry.getBigDecimal("unplansettleamt"));
            }
        }
        // 计划行结算金额汇总已结算对比
        if (sumPlanSettAmt.compareTo(settAmount) == 0 && sumPlaUnSettAmt.compareTo(unSettAmount) == 0) {
            // A match sets the result to passing outright, whatever its state on entry.
            // billHeaderAmount calls this only while the result still passes.
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("财务应付表头结算金额反写与计划行汇总不一致,请检查！",
                    "FinArApPlanSettAmtDataCheck_0", "fi-arapcommon"));
            result.setErrorMessage(msg);
        }
        return result;
    }

    /**
     * 校验表体结算金额汇总,不通过设置失败信息,通过往下传递
     */
    public DataCheckResult sumEntryAmt(DynamicObject bill, DataCheckResult result) {
        BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        BigDecimal sumEntrySettAmt = BigDecimal.ZERO;
        BigDecimal sumEntryUnSettAmt = BigDecimal.ZERO;
        // Detail rows are summed the same way as plan rows. With no rows, the sums stay zero and
        // must equal the header amounts.
        DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("detailentry");
        if (null != entryColls && entryColls.size() > 0) {
            for (DynamicObject entry : entryColls) {
                // 单据体的结算金额汇总、未结算金额汇总
                sumEntrySettAmt = sumEntrySettAmt.add(entry.getBigDecimal("settledamt"));
                sumEntryUnSettAmt = sumEntryUnSettAmt.add(entry.getBigDecimal("unsettleamt"));
            }
        }
        // Both the settled sum and the unsettled sum must equal the header values. A match leaves
        // the result untouched.
        if (!(sumEntrySettAmt.compareTo(settAmount) == 0 && sumEntryUnSettAmt.compareTo(unSettAmount) == 0)) {
            result.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("财务应付单表头结算金额或未结算金额与明细行汇总不一致,请检查！", "FinApSettAmtDataCheck_0",
                    "fi-ap-formplugin"));
            result.setErrorMessage(msg);
        }
        return result;
    }

    /**
     * 校验单据行结算金额、核销数量、核销金额范围
     * 金额【正数：结算金额<=金额；非正数：结算金额>=金额】，且金额-结算金额=未结算金额
     * 核销数量、核销金额的绝对值不超过数量、金额的绝对值
     *
     * @param entryColls 单据行集合
     * @param result     单据校验结果
     * @return 单据校验结果
     */
    public DataCheckResult billDetailentry(DynamicObjectCollection entryColls, DataCheckResult result) {
        if (null != entryColls && entryColls.size() > 0) {
            for (DynamicObject entry : entryColls) {
                // 金额可行性校验
                BigDecimal settAmount = entry.getBigDecimal("settledamt");
                BigDecimal priceTax = entry.getBigDecimal("e_pricetaxtotal");
                BigDecimal unSettAmount = entry.getBigDecimal("unsettleamt");
                // Each line must satisfy the same arithmetic and sign-dependent bound as the
                // header, using e_pricetaxtotal as the total.
                boolean subTax = priceTax.subtract(settAmount).compareTo(unSettAmount) == 0;
                boolean priceOver = subTax && priceTax.compareTo(BigDecimal.ZERO) > 0
                        && settAmount.compareTo(priceTax) <= 0;
                boolean priceLimt = subTax && priceTax.compareTo(BigDecimal.ZERO) <= 0
                        && settAmount.compareTo(priceTax) >= 0;
                if (!priceOver && !priceLimt) {
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("财务应付超额结算或未结算超有效范围,请检查！", "FinApSettNotExcDataCheck_0", "fi-ap-formplugin"));
                    result.setErrorMessage(msg);
                    // Returns at the first bad line, so later lines are not examined.
                    return result;
                }
                // 【绝对值小于或等于】校验核销数量及金额
                boolean verifyQtyNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("quantity"));
                boolean verifyAmtNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("verifyamount"), entry.getBigDecimal("e_amount"));
                // 超额核销校验不通过：返回
                if (!(verifyQtyNormal && verifyAmtNormal)) {
                    // This failure uses a message key distinct from the amount failure above, so
                    // callers can tell over-verification from over-settlement.
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("财务应付单超额核销,请检查！", "FinApVerifyDataCheck_0", "fi-ap-formplugin"));
                    result.setErrorMessage(msg);
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * 计划行校验
     */
    public DataCheckResult planEntryAmount(DynamicObjectCollection planColls, DataCheckResult result) {
        if (null != planColls && planColls.size() > 0) {
            for (DynamicObject planEntry : planColls) {
                // 金额可行性校验
                BigDecimal settAmount = planEntry.getBigDecimal("plansettledamt");
                BigDecimal planPriceTax = planEntry.getBigDecimal("planpricetax");
                BigDecimal unPlanSettAmount = planEntry.getBigDecimal("unplansettleamt");
                boolean subTax = planPriceTax.subtract(settAmount).compareTo(unPlanSettAmount) == 0;
                // This is the header and line rule applied to each plan row with planpricetax as
                // the total, written as the negation of both branches. It reuses the same message
                // key as the header and line checks.
                if (!(subTax && planPriceTax.compareTo(BigDecimal.ZERO) > 0
                        && settAmount.compareTo(planPriceTax) <= 0) &&
                        !(subTax && planPriceTax.compareTo(BigDecimal.ZERO) <= 0
                                && settAmount.compareTo(planPriceTax) >= 0)) {
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("财务应付超额结算或未结算超有效范围,请检查！", "FinApSettNotExcDataCheck_0", "fi-ap-formplugin"));
                    result.setErrorMessage(msg);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * 一个对外返回接口
     */
    public DataCheckResult returnResult(DynamicObject bill) {
        // The single result object created here is passed through every step and is the object
        // returned, whichever branch returns it.
        DataCheckResult result = new DataCheckResult();
        result.setSuccess(true);
        DataCheckResult headerIsPass = this.billHeaderAmount(bill, result); // 金额数量可行性校验
        if (headerIsPass.isSuccess()) {
            // Runs only after the header and sum checks pass; the detail rows are checked line by
            // line here.
            DataCheckResult entryIsPass = this.billDetailentry(bill.getDynamicObjectCollection("detailentry"), result);
            if (entryIsPass.isSuccess()) {
                // Plan rows are checked last, and only when every detail line has passed.
                DataCheckResult planIsPass = this.planEntryAmount(bill.getDynamicObjectCollection("planentity"), result);
                return planIsPass;
            } else {
                return entryIsPass;
            }
        } else {
            return headerIsPass;
        }
    }

}
