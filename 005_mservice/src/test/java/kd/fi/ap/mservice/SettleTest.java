/*
 * Runs settlement scenarios through Scenarios.run with injected steps, then checks what was stored
 * rather than only the step results. unsettled flattens the rows of a bill into id:amount text,
 * and records flattens every ap_settlerecord into relation, amount and date. The builders
 * manualSettle and payRecSettle each return a one-step JSON array, so each expected string shows
 * what is left after a single call.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * payRecSettleApi and PayRecManualSettleService on payment FK-002 (rows 21: 1000, 22: -200, 23: 50
 * of another settle org) and receipt SK-003 (row 31: 200); LiquidationAutoSettleService on
 * liquidation QS-004 (rows of 300 from payable row 11 and of 100 from any row of AP-001).
 */
class SettleTest {

    /** "row:unsettled" of the bill's rows as stored, e.g. "21:700 22:-100". */
    private static String unsettled(String entity, long id, String entry, String field) {
        StringJoiner rows = new StringJoiner(" ");
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry)) {
            // stripTrailingZeros alone turns 700.00 into 7E+2, and toPlainString prints it back as
            // 700.
            rows.add(row.getLong("id") + ":" + row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return rows.toString();
    }

    /** "relation amount date" of each settle record as stored. */
    private static String records() {
        StringJoiner records = new StringJoiner(", ");
        // With no filter, every stored record is read, and the joined text follows the order in
        // which the records come back.
        for (DynamicObject record : BusinessDataServiceHelper.load("ap_settlerecord", null, null)) {
            records.add(record.getString("settlerelation") + " " + record.getBigDecimal("mainsettleamt").toPlainString()
                + " " + String.format("%tF", record.getDate("settledate")));
        }
        return records.toString();
    }

    /**
     * The main side is one row of payment 2 with the given amount, and the assist side is receipt
     * row 31 asking for 300. total switches the call to settling by bill.
     */
    private static String manualSettle(long entryId, int amount, boolean total) {
        return """
            [{"dispatch": "fi.ap.PayRecManualSettleService", "method": "manualSettle", "args": [
              [{"$new": "ap_settlerow", "billtype": "cas_paybill", "id": 2, "entryid": %d, "cursettleamt": %d}],
              [{"$new": "ap_settlerow", "asst_billtype": "cas_recbill", "asst_id": 3, "asst_entryid": 31,
                "asst_cursettleamt": 300}],
              {"orgPk": 100, "settleDate": "2026-03-10", "total": %b}]}]
            """.formatted(entryId, amount, total);
    }

    /**
     * settleByEntryId takes a single JSON string, so the quotes of payInfos are backslash-escaped
     * before embedding: {"payId":2} becomes {\"payId\":2} inside that string.
     */
    private static String payRecSettle(String payInfos) {
        return """
            [{"service": "payRecSettleApi", "method": "settleByEntryId",
              "args": ["[{\\"recId\\":3,\\"payInfos\\":%s}]"]}]
            """.formatted(payInfos.replace("\"", "\\\""));
    }

    @Test
    void payRecSettleApiSettlesTheRefundWithTheReceiptThenThePaymentWithItself() {
        // In one request, row 21 refunds 300 and red row 22 refunds -200.
        List<Map<String, Object>> results = Scenarios.run("paysettle", payRecSettle(
            "[{\"payId\":2,\"entryId\":21,\"entryRefundAmt\":300},"
            + "{\"payId\":2,\"entryId\":22,\"entryRefundAmt\":-200}]"));
        assertTrue(((Result) Scenarios.result(results, 1)).isSuccess());
        // 200 of the 300 refunded settle with the receipt, the other 100 with the red row 22.
        assertEquals("21:700 22:-100 23:50", unsettled("cas_paybill", 2, "entry", "e_unsettledamt"));
        assertEquals("31:0", unsettled("cas_recbill", 3, "entry", "e_unsettledamt"));
        // The payable's settlement of the payment takes the date of the new settlement.
        String today = String.format("%tF", new java.util.Date());
        assertEquals("appaysettle 0 " + today + ", payrecsettle 200 " + today + ", payself 100 " + today, records());
    }

    @Test
    void refundBeyondThePaymentRowsOpenAmountIsRefused() {
        List<Map<String, Object>> results = Scenarios.run("paysettle",
            payRecSettle("[{\"payId\":2,\"entryId\":23,\"entryRefundAmt\":120}]"));
        Result result = (Result) Scenarios.result(results, 1);
        assertFalse(result.isSuccess());
        assertEquals("FK-002：第3行分录的未结算金额不足，不能结算。", result.getMessage());
        // The refusal leaves the 200 on the receipt untouched.
        assertEquals("31:200", unsettled("cas_recbill", 3, "entry", "e_unsettledamt"));
    }

    @Test
    void manualSettlementSettlesTheChosenRowsUpToTheirOpenAmounts() {
        // This settles by row, not by total. Payment row 21 offers 250 and the receipt asks for
        // 300, but the receipt row holds only 200, so 200 settles and row 21 drops from 1000 to
        // 800.
        List<Map<String, Object>> results = Scenarios.run("paysettle", manualSettle(21, 250, false));
        assertNull(results.get(0).get("error"));
        assertEquals("21:800 22:-200 23:50", unsettled("cas_paybill", 2, "entry", "e_unsettledamt"));
        assertEquals("31:0", unsettled("cas_recbill", 3, "entry", "e_unsettledamt"));
        // There is no payself record, because settling by row does not net row 21 against red row
        // 22.
        assertEquals("appaysettle 0 2026-01-15, payrecsettle 200 2026-03-10", records());
    }

    @Test
    void manualSettlementByBillSettlesThePaymentWithItselfFirstAndLeavesOtherSettleOrgsOut() {
        List<Map<String, Object>> results = Scenarios.run("paysettle", manualSettle(21, 250, true));
        assertNull(results.get(0).get("error"));
        // Row 21 nets 200 against row 22 first, then settles 200 of the bill's 250 with the
        // receipt; row 23 belongs to settle org 200.
        assertEquals("21:600 22:0 23:50", unsettled("cas_paybill", 2, "entry", "e_unsettledamt"));
        // Row 21 starts at 1000, loses 200 netted with row 22 and 200 settled with the receipt,
        // and leaves 600.
        assertEquals("appaysettle 0 2026-01-15, payself 200 2026-03-10, payrecsettle 200 2026-03-10", records());
    }

    @Test
    void singleSettlementSettlesAReceiptWithItselfThroughTheReceivables() {
        // With no main rows, singleSettle settles receipt 4 with itself, asking 100 from row 41.
        List<Map<String, Object>> results = Scenarios.run("paysettle", """
            [{"dispatch": "fi.ap.PayRecManualSettleService", "method": "manualSettle", "args": [[],
              [{"$new": "ap_settlerow", "asst_billtype": "cas_recbill", "asst_id": 4, "asst_entryid": 41, "asst_cursettleamt": 100}],
              {"orgPk": 100, "settleDate": "2026-03-10", "singleSettle": true}]}]
            """);
        assertNull(results.get(0).get("error"));
        // Row 41 keeps 70 after 30 settles against row 42, which reaches 0.
        assertEquals("41:70 42:0", unsettled("cas_recbill", 4, "entry", "e_unsettledamt"));
        DynamicObject record = BusinessDataServiceHelper.load("ar_settlerecord", null, null)[0];
        // The record names row 42 as the billentryid of its first entry.
        assertEquals("recself 30 42", record.getString("settlerelation") + " " + record.getBigDecimal("mainsettleamt").intValue()
            + " " + record.getDynamicObjectCollection("entry").get(0).getLong("billentryid"));
    }

    @Test
    void liquidationSettlesWithItsSourcePayableRowsAndPlan() {
        // The second argument false runs liquidation 4 without it being the main side.
        List<Map<String, Object>> results = Scenarios.run("liquidation", """
            [{"dispatch": "fi.ap.LiquidationAutoSettleService", "method": "autoSettle",
              "args": [{"$ref": "ap_liquidation", "id": 4}, false]}]
            """);
        assertNull(results.get(0).get("error"));
        assertEquals("41:0 42:0", unsettled("ap_liquidation", 4, "entryentity", "unsettleamt"));
        // Row 41 takes its own row 11; row 42, without a source row, the rest of the bill.
        assertEquals("11:0 12:100", unsettled("ap_finapbill", 1, "detailentry", "unsettleamt"));
        // The plan rows follow the detail rows: plan 13 settles fully and plan 14 keeps 100.
        assertEquals("13:0 14:100", unsettled("ap_finapbill", 1, "planentity", "unplansettleamt"));
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // Head totals: 300 from row 41 plus 100 from row 42 make the 400 settled, which leaves 100
        // of the 500 open.
        assertEquals(100, payable.getBigDecimal("unsettleamount").intValue());
        assertEquals(400, payable.getBigDecimal("settleamount").intValue());
    }

    @Test
    void liquidationIsRefusedAsMainSideWithoutSourcesOrWhenNotStored() {
        // Three steps run together: liquidation 4 as main side, a new liquidation 5 with no rows,
        // and a new liquidation 6 whose row points to payable row 12.
        List<Map<String, Object>> results = Scenarios.run("liquidation", """
            [{"dispatch": "fi.ap.LiquidationAutoSettleService", "method": "autoSettle",
              "args": [{"$ref": "ap_liquidation", "id": 4}, true]},
             {"dispatch": "fi.ap.LiquidationAutoSettleService", "method": "autoSettle",
              "args": [{"$new": "ap_liquidation", "id": 5, "billno": "QS-005"}, false]},
             {"dispatch": "fi.ap.LiquidationAutoSettleService", "method": "autoSettle",
              "args": [{"$new": "ap_liquidation", "id": 6, "billno": "QS-006", "entryentity":
                        [{"id": 61, "sourcebillid": 1, "sourceentryid": 12, "unsettleamt": 50}]}, false]}]
            """);
        // Each step reports its own error, and the later steps still run.
        assertEquals("QS-004:单据已经生成清算单，不能发起结算！", results.get(0).get("error"));
        assertEquals("数据错误，找不到清算单与财务应付单的关联关系！", results.get(1).get("error"));
        assertEquals("参与结算的单据分录不存在或已删除，请刷新后重试。", results.get(2).get("error"));
        // After all three refusals, the payable rows keep their 300 and 200.
        assertEquals("11:300 12:200", unsettled("ap_finapbill", 1, "detailentry", "unsettleamt"));
    }
}
