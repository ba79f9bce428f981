/*
 * Runs named check scenarios from this package's resources through CheckScenarios and compares, in
 * order, the "billno: message" lines that a check step reports. Where a scenario has a second step
 * given no org or date range, that step's result carries a message instead of bills.
 */
package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The data checks of financial payables, through the host's check step as registered. */
class FinApBillDataCheckTest {

    @Test
    void errorDataReportsTheAuditedBillOfTheOrgAndPeriodWhoseAmountsDoNotFitItsSettleStatus() {
        List<Map<String, Object>> results = CheckScenarios.run("finerror");
        assertEquals(List.of("AP-2: 结算状态 = 未结算时，已结算金额不等于0，或者未结算金额不等于应收金额。"),
            CheckScenarios.reported(results, 1));
        // CheckScenarios.result throws on a step error, so the missing org range message arrives
        // as a normal result.
        assertEquals("组织范围不能为空", CheckScenarios.result(results, 2).get("message"));
    }

    @Test
    void errorDataHoldsRowsToTheirAmountSignAsideAndChecksLocksAndVerification() {
        // List equality depends on order, so the reports of the three rules must come in exactly
        // this order.
        assertEquals(List.of("LOCKED: 物料行第1行，已锁定金额大于应收金额", "VERIFIED: 财务应付单超额核销,请检查！",
            "PLANLOCK: 计划行第1行，未锁定金额大于应收金额"), CheckScenarios.reported(CheckScenarios.run("finerror-rules"), 1));
    }

    @Test
    void errorDataNoSettleLeavesOutTheAbnormalBillsThatWereSettled() {
        List<Map<String, Object>> results = CheckScenarios.run("finerrornosettle");
        assertEquals(List.of("AP-2: 财务应付超额结算或未结算超有效范围,请检查！"), CheckScenarios.reported(results, 1));
        // The step's total counts the one bill reported and leaves out the abnormal bills that
        // were settled.
        assertEquals(1, CheckScenarios.result(results, 1).get("total"));
    }

    @Test
    void settleDataComparesSettledRowsWithTheSettleRecordTablesByTheOrgsSettleParameter() {
        List<Map<String, Object>> results = CheckScenarios.run("finsettle");
        assertEquals(List.of("AP-2: 单据结算数据异常（与结算记录不匹配），请检查"), CheckScenarios.reported(results, 1));
        // Step 2 has no date range and answers with a message.
        assertEquals("日期范围不能为空", CheckScenarios.result(results, 2).get("message"));
    }

    @Test
    void verifyRecordReportsABillVerifiedWithoutAnyVerifyRecord() {
        assertEquals(List.of("AP-1: 财务单已核销金额不等于本次核销金额合计"),
            CheckScenarios.reported(CheckScenarios.run("finverifyrecord"), 1));
    }

    @Test
    void purInVerifyReportsTheBillWhosePurchaseInRowHasNoVerifyRecordWithIt() {
        assertEquals(List.of("AP-2: 明细行分录第1行,物流单据行存在核销记录或非物流单据行未找到核销记录"),
            CheckScenarios.reported(CheckScenarios.run("finpurinverify"), 1));
    }

    @Test
    void autoSettleReportsTheBillAutomaticallySettledBeyondItsAmount() {
        // AP-2's automatic settlement of 60 exceeds its bill amount of 50.
        assertEquals(List.of("AP-2: 自动结算金额60超过单据金额50。"),
            CheckScenarios.reported(CheckScenarios.run("autosettle"), 1));
    }

    @Test
    void journalUniqueReportsTheFinancialBillWithTwoJournals() {
        assertEquals(List.of("AP-2: 单据存在2条日记账。"), CheckScenarios.reported(CheckScenarios.run("journals"), 1));
    }
}
