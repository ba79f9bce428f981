/*
 * Payable variant of the inherited auto-settle amount check, bound to ap_finapbill with isAr
 * returning false.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.FinArApAutoSettleCheck;

/**
 * 金额填补异常 【金额不可超过原始单据】
 *
 */
public class FinApAutoSettleDataCheck extends FinArApAutoSettleCheck {
    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }
    @Override
    protected boolean isAr() {
        return false;
    }
}
