/*
 * Narrows the abnormal bills found by FinApErrorDataCheck to those that have no settlement record.
 * It collects the flagged bill ids, removes every id that SettleRecordQueryHelper reports as
 * settled on either the main or the assistant side of ap_settlerecord, then drops the bills whose
 * id is no longer in the set and resets the total to match.
 */
package kd.fi.ap.formplugin.check;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.base.CheckResult;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

/**
 * 应付财务核审数据完整性异常:无核销、非应收冲应付的类型
 */
public class FinApErrorDataNoSettleCheck extends FinApErrorDataCheck {

    @Override
    public CheckResult getCheckResult() {
        CheckResult checkResult = super.getCheckResult();

        List<AbnormalBillInfo> bills = checkResult.getBills();

        Set<Long> billIds = new HashSet<>(checkResult.getBills().size());
        for (AbnormalBillInfo abnormalBillInfo : checkResult.getBills()) {
            billIds.add(abnormalBillInfo.getBillId());
        }

        // 已核销的单据ID，核销单据
        if (billIds.size() > 0) {
            List<Long> mainBillIdList = SettleRecordQueryHelper.getBillIdsHadSettlesByMain(
                     "ap_settlerecord",
                    "ap_finapbill",
                    billIds.toArray());
            List<Long> asstBillIdList = SettleRecordQueryHelper.getBillIdsHadSettlesByAsst(
                     "ap_settlerecord",
                    "ap_finapbill",
                    billIds.toArray());
            // Merging both lists means a bill settled in either role counts as settled.
            mainBillIdList.addAll(asstBillIdList);
            for (long billId : mainBillIdList) {
                billIds.remove(billId);
            }
        }

        // 剔除已经核销的单据
        for (int i = bills.size() - 1; i >= 0; i--) {
            AbnormalBillInfo bill = bills.get(i);
            long billId = bill.getBillId();
            if (!billIds.contains(billId)) {
                bills.remove(i);
            }
        }
        checkResult.setTotal(bills.size());
        return checkResult;
    }
}
