/*
 * Reads the reported bills of check steps in the shared journals and settlerecords scenarios and
 * in several single-step scenarios. The step number chooses which registered check's output is
 * compared, so steps 2 to 4 of the journals scenario here follow its step 1, which is used for
 * financial payables.
 */
package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The data checks of journals, estimate and payment bills, settle and verify records. */
class RecordDataCheckTest {

    @Test
    void busJournalUniqueReportsTheEstimateBillWithTwoJournals() {
        assertEquals(List.of("BUS-2: 单据存在2条日记账。"), CheckScenarios.reported(CheckScenarios.run("journals"), 2));
    }

    @Test
    void payBillJournalUniqueChecksOnlyPartPaymentBillsPastSubmit() {
        assertEquals(List.of("PAY-1: 单据存在2条日记账。"), CheckScenarios.reported(CheckScenarios.run("journals"), 3));
    }

    @Test
    void journalExistsReportsJournalsWhoseBillIsGoneOrNotAudited() {
        assertEquals(List.of("J-4: 日记账的来源单据AP-3不存在或未审核。", "J-5: 日记账的来源单据AP-9不存在或未审核。"),
            CheckScenarios.reported(CheckScenarios.run("journals"), 4));
    }

    @Test
    void settleBillExistReportsTheRecordNamingAMissingBill() {
        assertEquals(List.of("SR-3: 结算记录第1行引用的单据（cas_paybill，内码6）不存在。"),
            CheckScenarios.reported(CheckScenarios.run("settlerecords"), 1));
    }

    @Test
    void settleRecordReportsTheRecordWhoseRowsDoNotAddUpToTheMainAmount() {
        // SR-2's main amount of 100 is set against its rows' total of 60.
        assertEquals(List.of("SR-2: 结算记录主方结算金额100不等于辅方结算金额合计60。"),
            CheckScenarios.reported(CheckScenarios.run("settlerecords"), 2));
    }

    @Test
    void settleJournalUniqueReportsAllRecordsSettlingOnePaymentRowWithTheSameAmount() {
        String message = "同一付款行被多条结算记录以相同金额结算，无法判断哪条异常。";
        // Both records that settle the same payment row with the same amount are reported, each
        // with the same message.
        assertEquals(List.of("SR-1: " + message, "SR-2: " + message),
            CheckScenarios.reported(CheckScenarios.run("settlerecords"), 3));
    }

    @Test
    void verifyMaterialReportsRecordsWhosePayableRowIsMissingOrHoldsAnotherMaterial() {
        // V-2 has no matching payable row, and V-3's row holds a different material.
        assertEquals(List.of("V-2: 核销记录第1行找不到对应的财务单明细行。", "V-3: 核销记录第1行对应的财务单明细行物料与核销记录不一致。"),
            CheckScenarios.reported(CheckScenarios.run("verifymaterial"), 1));
    }

    @Test
    void busSrcFinWoffReportsTheEstimateBillsMadeFromOneUpstreamRow() {
        String message = "第1行的上游单据行按金额财务核销，却生成了2张暂估应付单。";
        // One upstream row gave rise to two estimate bills, and each of the two is reported.
        assertEquals(List.of("BUS-1: " + message, "BUS-2: " + message),
            CheckScenarios.reported(CheckScenarios.run("bussrcfinwoff"), 1));
    }
}
