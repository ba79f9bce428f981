/*
 * Exercises the list of temporary payable estimates through the list host: red-blue reversal,
 * single and batch write-off, opening a bill and the org filter. Each test seeds bills and scripts
 * a run of list actions as one step: select, click, operate, confirm, closing a pop-up, and show.
 * Often a second step then reads the stored bills. The list step's result holds the rows, the
 * requests the list sent in order, and the forms it opened. Write-off and reversal outcomes are
 * checked by flattening the stored bills into one string.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The business (temporary) AP bill list (list.ap_busbill: ApBusBillList on ApCoreBillList) through the list host. */
class ApBusBillListTest {

    @Test
    void reversalNeedsTwoBillsOfOneBasisAndBatchWriteOffAuditedBills() {
        // Bills 1 and 3 are audited with payment property 7, which is based on amount. Bill 2 is
        // only saved, has property 8, which is not based on amount, and is an opening-balance
        // bill.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_payproperty": [{"id": 7, "number": "P1", "isbasedonamt": true}, {"id": 8, "number": "P2", "isbasedonamt": false}],
               "ap_busbill": [
                 {"id": 1, "billno": "BUS-1", "billstatus": "C", "bizdate": "2026-03-01", "bookdate": "2026-03-01", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}},
                 {"id": 2, "billno": "BUS-2", "billstatus": "A", "bizdate": "2026-03-02", "isperiod": true,
                  "org": {"$ref": "bos_org", "id": 100}, "payproperty": {"$ref": "ap_payproperty", "id": 8}},
                 {"id": 3, "billno": "BUS-3", "billstatus": "C", "bizdate": "2026-03-03", "bookdate": "2026-03-03", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}}]},
             "steps": [{"list": "ap_busbill", "actions": [{"select": [1]}, {"click": "matchverify"}, {"select": [1, 2]},
               {"click": "matchverify"}, {"select": [1, 3]}, {"click": "matchverify"}, {"confirm": "matchverify", "answer": "Yes"},
               {"select": [1, 2]}, {"click": "tblbatchwoff"}, {"show": 2}]}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // The rows come back in the reverse of the seeded order.
        assertEquals("[3, 2, 1]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
        List<?> requests = (List<?>) list.get("requests");
        // One selected row gives the at-least-two tip. Rows 1 and 2 mix a property based on amount
        // with one that is not, giving the same-basis tip. Rows 1 and 3 share a basis and reach
        // the irreversible-operation confirm, whose yes opens the offset date form. Later, batch
        // write-off of bills 1 and 2 gives the submit-and-audit tip because bill 2 is only saved.
        assertEquals("[tip: 请选择至少两条记录进行红蓝冲回！, tip: 请选择相同基准的单据进行暂估红蓝冲回。, confirm: 暂估红蓝冲回操作不可逆，是否继续？, form: ap_offset_date]",
            String.valueOf(requests.subList(0, 4)));
        // A yes asks the write-off date of the bills booked in different months.
        assertEquals("tip: 请先提交审核", requests.get(requests.size() - 2));
        // An opening-balance bill opens as one.
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) list.get("forms")).get(1);
        // Forms index 1 is the bill shown by id 2, after the offset date form. Its isperiod flag
        // makes it open with the opening-balance caption and isPeriod=true in its custom params.
        assertEquals("期初暂估应付单 {isPeriod=true}", shown.get("caption") + " " + shown.get("customParams"));
    }

    @Test
    void writeOffMakesRedEstimatesOfWhatIsOpenOnAuditedBills() {
        // BUS-2 is unaudited. BUS-1 is audited with 60 of 100 still open on one unit. BUS-3 is
        // audited with all 80 open on two units and has a booking date.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_payproperty": [{"id": 7, "number": "P1"}],
               "ap_busbill": [
                 {"id": 1, "billno": "BUS-1", "billstatus": "C", "bizdate": "2026-03-01", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}, "unwoffamt": 60, "entry": [{"id": 11, "e_pricetaxtotal": 100, "e_unwoffamt": 60, "e_unwoffqty": 1}]},
                 {"id": 2, "billno": "BUS-2", "billstatus": "A", "bizdate": "2026-03-02", "org": {"$ref": "bos_org", "id": 100},
                  "entry": [{"id": 21, "e_pricetaxtotal": 50, "e_unwoffamt": 50}]},
                 {"id": 3, "billno": "BUS-3", "billstatus": "C", "bizdate": "2026-03-03", "bookdate": "2026-03-03", "org": {"$ref": "bos_org", "id": 100},
                  "unwoffamt": 80, "entry": [{"id": 31, "e_pricetaxtotal": 80, "e_unwoffamt": 80, "e_unwoffqty": 2}]}]},
             "steps": [{"list": "ap_busbill", "actions": [{"select": [2]}, {"operate": "woff"}, {"select": [1]}, {"operate": "woff"},
               {"select": [3]}, {"click": "tblbatchwoff"}, {"closed": "batchwoff", "data": {"ids": [3], "opreation": "batchwoff",
                 "bizdate": "[{\\"id\\": 3, \\"bizdate\\": \\"2026-03-31\\", \\"bookdate\\": \\"2026-03-31\\"}]"}}]},
               {"stored": "ap_busbill"}]}
            """);
        // Index 1 of the requests holds the refusal of BUS-2's write-off.
        List<?> requests = (List<?>) ((Map<?, ?>) results.get(0).get("result")).get("requests");
        assertEquals("failed: woff BUS-2未审核或没有未冲回金额，不能冲回。", requests.get(1));
        // Each stored bill is flattened to billno, sourcebillid, unwoffamt, the first row's
        // e_unwoffamt, e_pricetaxtotal and e_quantity, and hadwrittenoff, so one comparison checks
        // all five stored bills in order.
        StringBuilder bills = new StringBuilder();
        for (Object stored : (List<?>) results.get(1).get("result")) {
            Map<?, ?> bill = (Map<?, ?>) stored;
            Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("entry")).get(0);
            // Worked case: BUS-1 had 60 open on 1 unit, so its red bill BUS-1-W points back to id
            // 1 with a row total of -60 and quantity -1. BUS-1 drops to 0 open and is flagged
            // written off. BUS-2 stays as seeded, and BUS-3 likewise yields -80 on -2 units.
            bills.append(bill.get("billno")).append(" ").append(bill.get("sourcebillid")).append(" ").append(bill.get("unwoffamt"))
                .append(" ").append(row.get("e_unwoffamt")).append(" ").append(row.get("e_pricetaxtotal")).append(" ")
                .append(row.get("e_quantity")).append(" ").append(bill.get("hadwrittenoff")).append("; ");
        }
        // The single bill's own write-off (woff, then pushwoff) and the batch one, dated as chosen, leave nothing open.
        assertEquals("BUS-1 null 0 0 100 null true; BUS-2 null null 50 50 null null; BUS-3 null 0 0 80 null true; "
            + "BUS-1-W 1 null null -60 -1 null; BUS-3-W 3 null null -80 -2 null; ", bills.toString());
        // The fifth stored bill, BUS-3-W, takes the booking date given for id 3 in the batch
        // dialog's bizdate JSON, stored with a time part.
        assertEquals("2026-03-31 00:00:00", ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(4)).get("bookdate"));
        // The red estimate has what the list's reversal and batch write-off read of an estimate: its payment property and booking date.
        Map<?, ?> red = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(3);
        // BUS-1 had no booking date, yet its red bill has one, and it copies payment property 7.
        assertEquals("7 true", red.get("payproperty") + " " + (red.get("bookdate") != null));
    }

    @Test
    void redBlueReversalOffsetsTheBlueEstimatesAgainstTheRedOnes() {
        // BLUE has 100 open on 2 units and RED has -60 on -1 unit. Both are audited and share
        // payment property 7, which is based on amount.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_payproperty": [{"id": 7, "number": "P1", "isbasedonamt": true}],
               "ap_busbill": [
                 {"id": 1, "billno": "BLUE", "billstatus": "C", "bookdate": "2026-03-01", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}, "unwoffamt": 100,
                  "entry": [{"id": 11, "e_unwoffamt": 100, "e_unwoffqty": 2}]},
                 {"id": 2, "billno": "RED", "billstatus": "C", "bookdate": "2026-03-02", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}, "unwoffamt": -60,
                  "entry": [{"id": 21, "e_unwoffamt": -60, "e_unwoffqty": -1}]}]},
             "steps": [{"list": "ap_busbill", "actions": [{"select": [1, 2]}, {"click": "matchverify"}, {"confirm": "matchverify", "answer": "Yes"}]},
               {"stored": "ap_busbill"}]}
            """);
        List<?> requests = (List<?>) ((Map<?, ?>) results.get(0).get("result")).get("requests");
        // The third request is the success message given once the confirm is answered yes.
        assertEquals("success: 红蓝冲回成功。", requests.get(2));
        StringBuilder bills = new StringBuilder();
        for (Object stored : (List<?>) results.get(1).get("result")) {
            Map<?, ?> bill = (Map<?, ?>) stored;
            Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("entry")).get(0);
            bills.append(bill.get("billno")).append(" ").append(bill.get("unwoffamt")).append(" ").append(row.get("e_unwoffamt"))
                .append(" ").append(row.get("e_unwoffqty")).append(" ").append(bill.get("hadwrittenoff")).append("; ");
        }
        // Worked numbers: BLUE keeps 100 - 60 = 40 open and 2 - 1 = 1 unit and is not flagged. RED
        // drops to 0 on both and is flagged written off.
        assertEquals("BLUE 40 40 1 null; RED 0 0 0 true; ", bills.toString());
    }

    @Test
    void theCallersOrgIsTheOrgColumnsDefault() {
        // initOrg 200 is passed as a list parameter while the caller's org is 100; filterColumns
        // names the columns offered for filtering.
        Map<?, ?> list = (Map<?, ?>) Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_busbill": [{"id": 1, "billno": "BUS-1", "org": {"$ref": "bos_org", "id": 100}},
                 {"id": 2, "billno": "BUS-2", "org": {"$ref": "bos_org", "id": 200}}]},
             "steps": [{"list": "ap_busbill", "params": {"initOrg": 200}, "filterColumns": ["org.name", "billstatus"]}]}
            """).get(0).get("result");
        // Only BUS-2, the bill of org 200, is listed.
        assertEquals("[2]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
    }
}
