/*
 * Adapts the inherited settlement-journal uniqueness check to the payable side by naming
 * ap_settlerecord as its entity and returning false from isAr.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApSettleJournalUniqueDataCheck;

/**
 * 付款核销明细【核销日记账】是否存在多条：
 * 任何一条付款核销明细关联的同一日记账可能有相同核销金额，
 * 那么即使付款核销明细之和大于付款方本币金额，无法判断这几条明细谁异常，
 * 此时列表所有明细应该都属异常数据。
 *
 */
public class ApSettleJournalUniqueDataCheck extends ArApSettleJournalUniqueDataCheck {

    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }

    protected boolean isAr() {
        return false;
    }
}
