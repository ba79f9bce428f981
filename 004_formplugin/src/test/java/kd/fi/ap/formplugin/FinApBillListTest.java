/*
 * Exercises the finance payable bill list through the host's Runner, which takes one JSON scenario
 * of user, org, stored data, optional links and ordered steps, and returns one result map per step
 * in the same order. List steps replay actions such as select, click, operate, hyperlink and
 * confirm against one list and gather the prompts, opened forms, columns and visibility they
 * produce. A later "stored" step reads back what the earlier steps persisted. Most tests build the
 * scenario by wrapping the shared DATA fragment in braces and appending their own steps.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The finance AP bill list (list.ap_finapbill: FinApBillList on ApCoreBillList, FinApFreezeBillList) through the list host. */
class FinApBillListTest {

    /**
     * JSON members without their enclosing braces and with a trailing comma, so every caller must
     * prepend "{" and append a "steps" member that closes the object. Bill 1 is audited (C) in org
     * 100, bill 2 is an opening bill in status A in org 100, and bill 3 is audited in org 200; the
     * list tests depend on these three differences.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-001", "billstatus": "C", "bizdate": "2026-03-01", "isperiod": false,
             "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 300, "freezestate": "unfreeze",
             "sourcebilltype": "ap_busbill", "sourcebillid": 7, "sourcebillno": "BUS-7",
             "planentity": [{"id": 12, "planpricetax": 300, "e_freezestate": "unfreeze"}], "detailentry": [{"id": 11, "unsettleamt": 300}]},
            {"id": 2, "billno": "AP-002", "billstatus": "A", "bizdate": "2026-03-05", "isperiod": true,
             "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 120},
            {"id": 3, "billno": "AP-003", "billstatus": "C", "bizdate": "2026-03-09", "isperiod": false,
             "org": {"$ref": "bos_org", "id": 200}, "pricetaxtotal": 50}]},
        """;

    /**
     * Returns the "result" map of the step at position step in the scenario's "steps" array; the
     * cast fails with ClassCastException for steps whose result is a list, such as "stored" steps.
     */
    private static Map<?, ?> list(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }

    /**
     * Renders the ids of the list's rows in display order, e.g. "[2, 1]", so assertions compare
     * both membership and order as text.
     */
    private static String ids(Map<?, ?> list) {
        return String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList());
    }

    @Test
    void filtersChecksTheSelectionAndOpensBillsFromHyperlinks() {
        // Selecting two rows and then the unaudited bill 2 triggers both refusals of the adjust
        // button before each hyperlink opens a form.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"list": "ap_finapbill", "actions": [
              {"filter": {"org.id": 100}},
              {"select": [1, 2]}, {"click": "buckle"},
              {"select": [2]}, {"click": "buckle"},
              {"hyperlink": {"field": "sourcebillno", "id": 1}},
              {"hyperlink": {"field": "billno", "id": 2}}]}]}
            """);
        Map<?, ?> list = list(results, 0);
        // Newest business date first; only the org filtered on.
        assertEquals("[2, 1]", ids(list));
        // Requests come in action order: the tip asks for a single record when two are selected,
        // the error says only audited bills can be adjusted because bill 2 is in status A, and
        // then one form request for each hyperlink click.
        assertEquals("[tip: 请选择一条记录进行调整！, error: 只有审核态单据允许进行调整，请确认单据状态。, form: ap_busbill, form: ap_finapbill]",
            String.valueOf(list.get("requests")));
        List<?> forms = (List<?>) list.get("forms");
        // The source-number hyperlink on bill 1 opens its source bill, taking form id and primary
        // key from sourcebilltype and sourcebillid, in view status.
        assertEquals("ap_busbill 7 VIEW", ((Map<?, ?>) forms.get(0)).get("formId") + " " + ((Map<?, ?>) forms.get(0)).get("pkId")
            + " " + ((Map<?, ?>) forms.get(0)).get("status"));
        // An opening-balance bill opens as one, whatever the list.
        assertEquals("期初财务应付单 {isPeriod=true}", ((Map<?, ?>) forms.get(1)).get("caption") + " "
            + ((Map<?, ?>) forms.get(1)).get("customParams"));
    }

    @Test
    void openingBalanceListShowsOnlyOpeningBillsAndHidesTheirActions() {
        // With isPeriod set the list keeps only bill 2, the one bill flagged isperiod, whatever
        // its status.
        Map<?, ?> list = list(Runner.run("{" + DATA + """
            "steps": [{"list": "ap_finapbill", "params": {"isPeriod": true}}]}
            """), 0);
        assertEquals("[2]", ids(list));
        // The "visible" map is keyed by control id; tblsettle is reported hidden.
        assertEquals(false, ((Map<?, ?>) list.get("visible")).get("tblsettle"));
        // Checked on the string form of the column list, so any column whose text contains
        // sourcebillno would fail the test.
        assertEquals(false, String.valueOf(list.get("columns")).contains("sourcebillno"));
    }

    @Test
    void hyperlinkOpenTakesTheCallersFiltersColumnsAndSums() {
        Map<?, ?> list = list(Runner.run("{" + DATA + """
            "steps": [{"list": "ap_finapbill", "filters": [["org.id", "=", 100]],
              "params": {"isopenbyhyperlink": true, "summarysetting": {"pricetaxtotal": true},
                "commonfiltercolumns": [{"fieldName": "billstatus", "caption": "Status", "defaultValues": ["C"]}]}}]}
            """), 0);
        // Only the caller's column stays, required, with its default: audited bills of org 100.
        assertEquals("[billstatus=[C]]", String.valueOf(list.get("filterColumns")));
        // The caller's org 100 filter drops bill 3 and the default status C drops bill 2, which
        // leaves bill 1.
        assertEquals("[1]", ids(list));
        // Marking pricetaxtotal in summarysetting shows that column with a "(sum)" suffix.
        assertEquals(true, ((List<?>) list.get("columns")).contains("pricetaxtotal (sum)"));
    }

    @Test
    void conversionsShowTheirTargetsAndCopyAndNewOpenNewBills() {
        // One list step with bill 1 selected for the first five actions, then bills 1 and 3
        // selected for a second liquidation.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"operate": "pushpayapply"}, {"operate": "liquidate"},
              {"operate": "push", "target": "ap_invoice"}, {"operate": "copy"}, {"operate": "new"}, {"select": [1, 3]}, {"operate": "liquidate"}]}]}
            """);
        // The unsaved targets and the copy (no ids, number or status of the bill copied) are shown; a push that fails reports why.
        assertEquals("[ap_payapply, ap_liquidation, botp_report, ap_finapbill, ap_finapbill]", String.valueOf(((List<?>) list(results, 0)
            .get("forms")).stream().map(form -> ((Map<?, ?>) form).get("formId")).toList()));
        // Reads from the forms opened in turn: the payment apply row and the liquidation row both
        // take bill 1's 300, the copy (form 3) has no id or number, status A and its 300 still
        // unsettled, and the new bill (form 4) has no data.
        assertEquals("300 300 null null A 300 null", value(results, 1, "result.forms.0.data.entry.0.e_applyamount") + " "
            + value(results, 1, "result.forms.1.data.entryentity.0.unsettleamt") + " " + value(results, 1, "result.forms.3.data.id") + " "
            + value(results, 1, "result.forms.3.data.billno") + " " + value(results, 1, "result.forms.3.data.billstatus") + " "
            + value(results, 1, "result.forms.3.data.detailentry.0.unsettleamt") + " " + value(results, 1, "result.forms.4.data"));
        // The second liquidation mixes bill 1 (org 100) with bill 3 (org 200), so it is refused
        // with a tip asking for bills of the same settlement organization.
        assertEquals(true, String.valueOf(list(results, 0).get("requests")).contains("tip: 请选择相同结算组织的财务应付单进行清理操作！"));
    }

    @Test
    void aNewOrgsBillWritesOffAndOpensTheHandSettleFormWithItsStatus() {
        // A self-contained scenario with one audited bill whose org has no parameter records, then
        // write-off followed by hand settlement on the same selection.
        Map<?, ?> list = list(Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "detailentry": [{"id": 11, "unlockamt": 300}]}]},
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"click": "tblwriteoff"}, {"click": "handsettle"}]}]}
            """), 0);
        // The org has saved no parameters: theirs are the defaults (ap_034 and ap_016 off).
        assertEquals("[operation: writeoff, form: ap_finapbill, form: ap_handsettle]", String.valueOf(list.get("requests")));
        // Index 1 of forms is the hand settle form; the form opened by the write-off comes first.
        Map<?, ?> settle = (Map<?, ?>) ((List<?>) list.get("forms")).get(1);
        // The hand settle form receives the selected bill ids and the selected bill's status as
        // custom parameters.
        assertEquals("{finapbills=[1], billstatus=C, submitsettle=false}", String.valueOf(settle.get("customParams")));
    }

    @Test
    void freezesTheSelectedBillOnceOnly() {
        // Freezes the same bill twice in one list step, then reads the stored bills in a second
        // step.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"click": "bar_freeze"}, {"click": "bar_freeze"}]},
              {"stored": "ap_finapbill"}]}
            """);
        // The first click runs freeze, reports success and refreshes the list; the second finds
        // AP-001 already fully frozen and only tips that unfrozen bills may be frozen.
        assertEquals("[operation: freeze, success: 冻结成功。, operation: refresh, tip: 单据AP-001已全部冻结，未冻结的单据才允许冻结。]",
            String.valueOf(list(results, 0).get("requests")));
        // Step 1 is the "stored" step, whose result is the list of bills rather than a map.
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        // Freezing the bill's single plan row makes the header state allfreeze.
        assertEquals("allfreeze", bill.get("freezestate"));
    }

    @Test
    void undoingATransferDeletesItsPayableAndUnlocksTheSource() {
        // Bill 1 is an ordinary payable with 100 locked; bill 5 is a transfer payable whose detail
        // row names bill 1's row 11 as source, so undoing bill 5 must touch bill 1.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "ap_finapbill": [
                {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 300,
                 "detailentry": [{"id": 11, "e_pricetaxtotal": 300, "lockedamt": 100, "unlockamt": 200}],
                 "planentity": [{"id": 21, "planpricetax": 200, "planlockedamt": 60, "unplanlockamt": 140},
                                {"id": 22, "planpricetax": 100, "planlockedamt": 40, "unplanlockamt": 60}]},
                {"id": 5, "billno": "AP-5", "billstatus": "C", "istanspay": true, "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 100,
                 "detailentry": [{"id": 51, "e_pricetaxtotal": 100, "e_sourcebillid": 1, "e_sourcebillentryid": 11}],
                 "planentity": [{"id": 52, "planpricetax": 100}]}]},
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"operate": "untranspay"}, {"select": [5]}, {"operate": "untranspay"}]},
               {"stored": "ap_finapbill"}]}
            """);
        // Takes the second request item, which is the refusal for bill 1 because it was not
        // created by a transfer.
        assertEquals("failed: untranspay AP-1不是转付生成的应付单，不能撤销转付。", list(results, 0).get("requests").toString().split(", ")[1]);
        // A single stored bill means bill 5 was deleted and bill 1 survives.
        List<?> stored = (List<?>) results.get(1).get("result");
        Map<?, ?> source = (Map<?, ?>) stored.get(0);
        // All locked amounts of bill 1 return to unlocked: detail 100 locked plus 200 unlocked
        // becomes 0 and 300, plan rows 60+140 become 0 and 200 and 40+60 become 0 and 100; reading
        // back also adds seq=1 to the row.
        assertEquals("1 [{seq=1, id=11, e_pricetaxtotal=300, lockedamt=0, unlockamt=300}] "
            + "[0 200, 0 100]", stored.size() + " " + source.get("detailentry") + " " + ((List<?>) source.get("planentity")).stream()
                .map(plan -> ((Map<?, ?>) plan).get("planlockedamt") + " " + ((Map<?, ?>) plan).get("unplanlockamt")).toList());
    }

    @Test
    void unauditOfAWriteOffBillDeletesItAndOpensTheBillItWroteOff() {
        // Bill 2 is the write-off of bill 1, which is fully settled and locked at zero; unauditing
        // bill 2 after confirming with Yes is expected to delete it and reopen bill 1.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "ap_finapbill": [
                {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "hadwrittenoff": true,
                 "pricetaxtotal": 300, "unsettleamount": 0, "settleamount": 0, "settlestatus": "settled",
                 "detailentry": [{"id": 11, "e_pricetaxtotal": 300, "unsettleamt": 0, "settledamt": 0, "unlockamt": 0, "lockedamt": 0}],
                 "planentity": [{"id": 12, "planpricetax": 300, "unplansettleamt": 0, "plansettledamt": 0, "unplanlockamt": 0, "planlockedamt": 0}]},
                {"id": 2, "billno": "AP-1-W", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "iswrittenoff": true,
                 "sourcebilltype": "ap_finapbill", "sourcebillid": 1, "pricetaxtotal": -300}]},
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [2]}, {"click": "tblunaudit"}, {"confirm": "unauditCallBack", "answer": "Yes"}]},
              {"stored": "ap_finapbill"}]}
            """);
        // The user is told the write-off bill goes; once it has, the bill it wrote off is open again.
        assertEquals(true, String.valueOf(list(results, 0).get("confirmations")).contains("反审核时会删除冲销单据"));
        // One stored bill left means the write-off bill was deleted.
        List<?> stored = (List<?>) results.get(1).get("result");
        Map<?, ?> bill = (Map<?, ?>) stored.get(0);
        Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("detailentry")).get(0);
        Map<?, ?> plan = (Map<?, ?>) ((List<?>) bill.get("planentity")).get(0);
        // Bill 1 loses its written-off flag and every open amount is set back to its 300 price-tax
        // total, so its settle status returns to unsettle.
        assertEquals("1 false 300 300 300 300 unsettle", stored.size() + " " + bill.get("hadwrittenoff") + " " + bill.get("unsettleamount") + " "
            + row.get("unlockamt") + " " + plan.get("unplansettleamt") + " " + plan.get("unplanlockamt") + " " + bill.get("settlestatus"));
    }

    /** An audited payable with an assigned invoice of normal status and a retention bill pushed from it. */
    private static final String WITH_INVOICE_AND_RETENTION = """
        {"user": 1, "org": 100,
         "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 300, "unsettleamount": 300,
             "detailentry": [{"id": 11, "e_pricetaxtotal": 300, "unsettleamt": 300, "unlockamt": 300, "e_invoicedamt": 300}],
             "planentity": [{"id": 12, "planpricetax": 300, "unplansettleamt": 300, "unplanlockamt": 300}],
             "inventry": [{"id": 13, "invid": 601, "i_billno": "INV-601", "i_srctype": "3", "i_usedamt": 300}]},
            {"id": 3, "billno": "AP-1-P", "billstatus": "C", "ispremium": true, "sourcebilltype": "ap_finapbill", "sourcebillid": 1,
             "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 30, "unsettleamount": 30,
             "detailentry": [{"id": 31, "e_pricetaxtotal": 30, "unsettleamt": 30, "unlockamt": 30}],
             "planentity": [{"id": 32, "planpricetax": 30, "unplansettleamt": 30, "unplanlockamt": 30}]}],
          "ap_invoice": [{"id": 601, "billno": "INV-601", "billstatus": "C", "invoicestatus": "0", "org": {"$ref": "bos_org", "id": 100},
             "unrelatedamt": 0, "entry": [{"id": 6011, "e_relatedamt": 300, "e_unrelatedamt": 0}], "finentry": [{"id": 6012, "finid": 1}]}]},
         "links": [{"source": "ap_finapbill", "sourceId": 1, "sourceEntryId": 11, "target": "ap_finapbill", "targetId": 3, "targetEntryId": 31}],
        """;

    /**
     * Writes off bill 1 in one operation and then reads both bills and invoices back.
     */
    @Test
    void writeOffReleasesTheBillsInvoicesOfNormalStatus() {
        List<Map<String, Object>> results = Runner.run(WITH_INVOICE_AND_RETENTION + """
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"operate": "bg_writeoff"}]},
              {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}]}
            """);
        // Stored bills come back as AP-1, AP-1-P and then the new write-off copies, so index 2 is
        // AP-1's red copy.
        List<?> bills = (List<?>) results.get(1).get("result");
        Map<?, ?> bill = (Map<?, ?>) bills.get(0);
        // The only invoice, 601, which bill 1 used in full (300) through its inventry row.
        Map<?, ?> invoice = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        // The invoice has its amount back and no longer names the payable; the red copy carries no invoice rows.
        assertEquals("[] 300 300 [] []", bill.get("inventry") + " " + bill.get("uninvoicedamt") + " " + invoice.get("unrelatedamt")
            + " " + invoice.get("finentry") + " " + ((Map<?, ?>) bills.get(2)).get("inventry"));
    }

    @Test
    void writeOffWritesOffTheRetentionBillAndItsUnauditOpensItAgain() {
        // The second list step unaudits a bill created by the write-off, addressed by its
        // generated id, and confirms the deletion prompt.
        List<Map<String, Object>> results = Runner.run(WITH_INVOICE_AND_RETENTION + """
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"operate": "bg_writeoff"}]},
              {"stored": "ap_finapbill"},
              {"list": "ap_finapbill", "actions": [{"select": [100000002]}, {"click": "tblunaudit"}, {"confirm": "unauditCallBack", "answer": "Yes"}]},
              {"stored": "ap_finapbill"}]}
            """);
        // After the write-off both the bill and its retention bill are flagged, and each has a red
        // copy that is not flagged itself.
        assertEquals("[AP-1 true, AP-1-P true, AP-1-W false, AP-1-P-W false]", writtenOff(results.get(1)));
        // Unauditing that one bill deletes both red copies and clears the flags on the two
        // remaining bills.
        assertEquals("[AP-1 false, AP-1-P false]", writtenOff(results.get(3)));
        // The retention bill's unsettled amount is back to its 30 price-tax total.
        assertEquals(30, ((Number) ((Map<?, ?>) ((List<?>) results.get(3).get("result")).get(1)).get("unsettleamount")).intValue());
    }

    /**
     * Renders each stored bill as "billno hadwrittenoff" in stored order, showing null where the
     * flag was never set.
     */
    private static String writtenOff(Map<String, Object> stored) {
        return String.valueOf(((List<?>) stored.get("result")).stream()
            .map(bill -> ((Map<?, ?>) bill).get("billno") + " " + ((Map<?, ?>) bill).get("hadwrittenoff")).toList());
    }

    @Test
    void unauditOfAWriteOffStopsWhereItsRetentionWriteOffCannotBeUnaudited() {
        // Same write-off chain as above, but the retention bill's red copy AP-1-P-W still holds
        // invoice 602, and the unaudit is an operate step called directly on bill 2.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "ap_finapbill": [
                {"id": 1, "billno": "AP-1", "billstatus": "C", "hadwrittenoff": true, "org": {"$ref": "bos_org", "id": 100},
                 "pricetaxtotal": 300, "detailentry": [{"id": 11, "e_pricetaxtotal": 300}]},
                {"id": 2, "billno": "AP-1-W", "billstatus": "C", "iswrittenoff": true, "sourcebilltype": "ap_finapbill", "sourcebillid": 1,
                 "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": -300, "detailentry": [{"id": 21, "e_pricetaxtotal": -300}]},
                {"id": 3, "billno": "AP-1-P", "billstatus": "C", "ispremium": true, "hadwrittenoff": true, "sourcebilltype": "ap_finapbill",
                 "sourcebillid": 1, "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 30, "detailentry": [{"id": 31, "e_pricetaxtotal": 30}]},
                {"id": 4, "billno": "AP-1-P-W", "billstatus": "C", "iswrittenoff": true, "sourcebilltype": "ap_finapbill", "sourcebillid": 3,
                 "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": -30, "detailentry": [{"id": 41, "e_pricetaxtotal": -30}],
                 "inventry": [{"id": 43, "invid": 602, "i_billno": "INV-602", "i_srctype": "3"}]}]},
             "links": [{"source": "ap_finapbill", "sourceId": 1, "sourceEntryId": 11, "target": "ap_finapbill", "targetId": 3, "targetEntryId": 31}],
             "steps": [{"operate": "unaudit", "entity": "ap_finapbill", "ids": [2]}, {"stored": "ap_finapbill"}]}
            """);
        // The retention bill's write-off keeps its assigned invoice, so neither write-off is undone.
        assertEquals(false, ((Map<?, ?>) results.get(0).get("result")).get("success"));
        // All four bills remain with their flags unchanged, so nothing of the chain was deleted.
        assertEquals("[AP-1 true, AP-1-W null, AP-1-P true, AP-1-P-W null]", writtenOff(results.get(1)));
    }

    @Test
    void writeOffIsRefusedWhereAnyEstimateOfTheBillWasRevalued() {
        // Bill 1 has two estimate bills (61 and 62, both with srcfinbillid 1); the source of 61,
        // bill 51, is revalued, and that one is enough to block the write-off.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "ap_busbill": [{"id": 51, "billno": "BB-51", "billstatus": "C", "hadrevaluation": true},
                             {"id": 52, "billno": "BB-52", "billstatus": "C"},
                             {"id": 61, "billno": "BB-61", "billstatus": "C", "srcfinbillid": 1, "sourcebillid": 51},
                             {"id": 62, "billno": "BB-62", "billstatus": "C", "srcfinbillid": 1, "sourcebillid": 52}],
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 300,
                "detailentry": [{"id": 11, "e_pricetaxtotal": 300}], "planentity": [{"id": 12, "planpricetax": 300}]}]},
             "steps": [{"list": "ap_finapbill", "actions": [{"select": [1]}, {"click": "tblwriteoff"}]}]}
            """);
        // The error names the bill number and is the only request, so the write-off never starts.
        assertEquals("[error: 单据编号AP-1: 对应的暂估应付单已重估，不允许冲销。]", String.valueOf(list(results, 0).get("requests")));
    }
}
