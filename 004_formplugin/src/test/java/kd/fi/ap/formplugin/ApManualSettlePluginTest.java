/*
 * Drives the manual settlement screen through the host in three settlement relations: payables
 * against payments, payables against receivables, and refund receipts against payments. Each step
 * opens or acts on the screen, with params choosing which payables to show. The results give the
 * main and assisting grids, the requests sent, and stored records. rows flattens one field of one
 * grid into a list string for comparison, so settled amounts are checked both on the re-queried
 * grids and on the stored bills and records.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Manual settlement (form.ap_handsettle): query the two sides, pick rows, settle the amounts typed in. */
class ApManualSettlePluginTest {

    @Test
    void openedOnAPayableItQueriesItsCounterpartysPaymentsAndAPickedSettlementIsRecorded() {
        // AP-1 and AP-2 belong to supplier 8, with AP-2 in currency 3. PAY-1 pays supplier 8, has
        // 200 open and sets no currency.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "bd_supplier": [{"id": 8, "name": "Steel"}],
               "bd_currency": [{"id": 3, "name": "USD"}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 8}, "bizdate": "2026-11-01", "detailentry": [{"id": 11, "unsettleamt": 300}]},
                 {"id": 2, "billno": "AP-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 8}, "bizdate": "2026-11-02", "currency": {"$ref": "bd_currency", "id": 3}, "detailentry": [{"id": 21, "unsettleamt": 50}]}],
               "cas_paybill": [{"id": 5, "billno": "PAY-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "payeetype": "bd_supplier",
                                "payee": 8, "bizdate": "2026-11-03", "entry": [{"id": 51, "e_unsettledamt": 200}]}]},
             "steps": [
               {"screen": "ap_handsettle", "params": {"finapbills": ["2"], "submitsettle": false, "billstatus": "C"}},
               {"screen": "ap_handsettle", "params": {"finapbills": "[\\"1\\"]", "submitsettle": false, "billstatus": "C"},
                "actions": [{"click": "bar_settle", "toolbar": "toolbarap", "row": 0, "entry": "mainbill"}]},
               {"screen": "ap_handsettle", "actions": [{"click": "btnquery"}, {"set": "cursettleamt", "value": 120, "row": 0},
                 {"set": "asst_cursettleamt", "value": 120, "row": 0}, {"click": "bar_settle", "toolbar": "toolbarap"}]},
               {"stored": "ap_settlerecord"}]}
            """);
        // AP-2's currency has no payment: the payment side stays empty.
        Map<?, ?> none = (Map<?, ?>) results.get(0).get("result");
        // finapbills as a JSON list selects AP-2 alone, and the payment side is empty.
        assertEquals("[AP-2] []", rows(none, "mainbill", "billno") + " " + rows(none, "asstbill", "asst_billno"));
        // The second step passes finapbills as a JSON string instead, and the screen accepts that
        // form too.
        Map<?, ?> opened = (Map<?, ?>) results.get(1).get("result");
        // Opened on AP-1: only that payable, and the payments to its supplier; nothing picked on the payment side.
        assertEquals("[AP-1] [PAY-1]", rows(opened, "mainbill", "billno") + " " + rows(opened, "asstbill", "asst_billno"));
        // Settling with a main row but no assisting row picked gives this error at index 2.
        assertEquals("error: 请选择辅方需要结算的数据！", ((List<?>) opened.get("requests")).get(2));
        // The third step has no finapbills param, so its query brings both payables, and the 120
        // typed on row 0 of each grid is settled. Afterwards AP-1 has 300 - 120 = 180 left, AP-2
        // keeps 50, and PAY-1 has 200 - 120 = 80.
        Map<?, ?> settled = (Map<?, ?>) results.get(2).get("result");
        assertEquals("success: 结算完成，共生成1条结算记录。", ((List<?>) settled.get("requests")).get(3));
        // The grids are queried again: what is left to settle.
        assertEquals("[180, 50] [80]", rows(settled, "mainbill", "unsettleamt") + " " + rows(settled, "asstbill", "asst_unsettleamt"));
        // The stored record is manual and points to AP-1 by id and number with 120 settled. It
        // lists PAY-1 as its one entry.
        Map<?, ?> record = (Map<?, ?>) ((List<?>) results.get(3).get("result")).get(0);
        assertEquals("manual 1 AP-1 120 [PAY-1]", record.get("settletype") + " " + record.get("mainbillid") + " " + record.get("mainbillnum") + " "
            + record.get("mainsettleamt") + " " + ((List<?>) record.get("entry")).stream().map(row -> ((Map<?, ?>) row).get("billnum")).toList());
    }

    @Test
    void payablesSettleAgainstReceivablesAndUpdateTheirRowsPlanHeadAndStatus() {
        // AP-1 has 300 open, or 100.01 in local currency, on both its detail and plan rows, and
        // AR-1 has 120 open. Rows are clicked, not typed, and the settled amount is the smaller
        // open amount, 120.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settlestatus": "unsettle",
                 "unsettleamount": 300, "unsettleamountbase": 100.01, "detailentry": [{"id": 11, "unsettleamt": 300, "unsettleamtbase": 100.01}],
                 "planentity": [{"id": 12, "unplansettleamt": 300, "unplansettlelocamt": 100.01}]}],
               "ar_finarbill": [{"id": 7, "billno": "AR-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "entry": [{"id": 71, "e_unsettledamt": 120}]}]},
             "steps": [
               {"screen": "ap_handsettle", "actions": [{"set": "settlerelation", "value": "aparsettle"}, {"click": "btnquery"},
                 {"rowClick": "mainbill", "row": 0}, {"rowClick": "asstbill", "row": 0}, {"click": "bar_settle", "toolbar": "toolbarap"}]},
               {"stored": "ap_finapbill"}, {"stored": "ar_finarbill"}, {"stored": "ap_settlerecord"}]}
            """);
        Map<?, ?> settled = (Map<?, ?>) results.get(0).get("result");
        // AR-1 is settled in full and leaves the assisting grid, while AP-1 stays with 180.
        assertEquals("[AP-1] []", rows(settled, "mainbill", "billno") + " " + rows(settled, "asstbill", "asst_billno"));
        Map<?, ?> ap = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        // 300 - 120 leaves 180, so the status becomes partsettle. The local share 40.004 is stored
        // as 40, and the rest, 60.01, stays open, so the two sum back to 100.01.
        assertEquals("180 120 partsettle 60.01 40", ap.get("unsettleamount") + " " + ap.get("settleamount") + " " + ap.get("settlestatus")
            + " " + ap.get("unsettleamountbase") + " " + ap.get("settleamountbase"));
        // The local amounts follow by the share settled: 100.01 * 120 / 300.
        assertEquals("[{seq=1, id=11, unsettleamt=180, unsettleamtbase=60.01, settledamt=120, settledamtbase=40}] "
            + "[{seq=1, id=12, unplansettleamt=180, unplansettlelocamt=60.01, plansettledlocamt=40, plansettledamt=120}]",
            ap.get("detailentry") + " " + ap.get("planentity"));
        // The receivable's row is settled in full, with 0 open and 120 settled. The expected
        // strings rely on the key order of the row maps' toString.
        assertEquals("[{seq=1, id=71, e_unsettledamt=0, e_settledamt=120}]", ((Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0)).get("entry").toString());
        Map<?, ?> record = (Map<?, ?>) ((List<?>) results.get(3).get("result")).get(0);
        // The record is stored under the payable side, with the 120 settled.
        assertEquals("aparsettle ap_finapbill 1 120", record.get("settlerelation") + " " + record.get("billentity") + " "
            + record.get("mainbillid") + " " + record.get("mainsettleamt"));
    }

    @Test
    void refundReceiptsSettleAgainstPayments() {
        // REC-1 has 50 open and PAY-1 has 200; clicking both rows settles the smaller amount, 50.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "cas_recbill": [{"id": 4, "billno": "REC-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "entry": [{"id": 41, "e_unsettledamt": 50}]}],
               "cas_paybill": [{"id": 5, "billno": "PAY-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "entry": [{"id": 51, "e_unsettledamt": 200}]}]},
             "steps": [
               {"screen": "ap_handsettle", "actions": [{"set": "settlerelation", "value": "aprecsettle"}, {"click": "btnquery"},
                 {"rowClick": "mainbill", "row": 0}, {"rowClick": "asstbill", "row": 0}, {"click": "bar_settle", "toolbar": "toolbarap"}]},
               {"stored": "ap_settlerecord"}]}
            """);
        // The settled receipt leaves the main grid, so its field list is empty.
        Map<?, ?> settled = (Map<?, ?>) results.get(0).get("result");
        // The receipt is settled in full and the payment keeps 150.
        assertEquals("[] [150]", rows(settled, "mainbill", "unsettleamt") + " " + rows(settled, "asstbill", "asst_unsettleamt"));
        Map<?, ?> record = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        // The record names the receipt's bill entity and id 4, with 50 settled.
        assertEquals("aprecsettle cas_recbill 4 50", record.get("settlerelation") + " " + record.get("billentity") + " "
            + record.get("mainbillid") + " " + record.get("mainsettleamt"));
    }

    /**
     * Takes the entry grid's rows from the view's data map and turns each field into text with
     * String.valueOf, so a missing field shows as null. The list's toString gives the "[a, b]"
     * form the asserts compare against.
     */
    private static String rows(Map<?, ?> view, String entry, String field) {
        return ((List<?>) ((Map<?, ?>) view.get("data")).get(entry)).stream()
            .map(row -> String.valueOf(((Map<?, ?>) row).get(field))).toList().toString();
    }
}
