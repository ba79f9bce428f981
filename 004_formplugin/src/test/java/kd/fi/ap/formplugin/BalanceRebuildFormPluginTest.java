/*
 * Opens the balance rebuild form twice over one org's payables and journals, then reads the stored
 * journals. The first screen checks without an org and again with one, to list the journal faults.
 * The second checks and then repairs. The assertions compare the fault list, the emptied list
 * after repair, and the remaining journals.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The balance rebuild form (form.ap_balancerebuild): the journal check lists the faults, repair mends them. */
class BalanceRebuildFormPluginTest {

    @Test
    void checkListsMissingAndOrphanJournalsAndRepairMendsThem() {
        // Journal 900 names source bill 77, which the data lacks, and audited AP-001 has no
        // journal; AP-002 has status A and appears in neither fault.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-02-01", "pricetaxtotal": 300},
                 {"id": 2, "billno": "AP-002", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-02-01", "pricetaxtotal": 50}],
               "ap_journal": [{"id": 900, "billno": "JN-X", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-02-03",
                 "sourcebilltype": "ap_finapbill", "sourcebillid": 77, "sourcebillno": "AP-077"}]},
             "steps": [
               {"screen": "ap_balancerebuild", "actions": [
                 {"click": "checkjournal"},
                 {"set": "app", "value": "ap"}, {"set": "date", "value": "2026-01-01"},
                 {"addRow": "org"}, {"set": "fbasedataid", "value": 100, "row": 0},
                 {"click": "checkjournal"}]},
               {"screen": "ap_balancerebuild", "actions": [
                 {"set": "app", "value": "ap"}, {"set": "date", "value": "2026-01-01"},
                 {"addRow": "org"}, {"set": "fbasedataid", "value": 100, "row": 0},
                 {"click": "checkjournal"}, {"click": "repair", "toolbar": "advcontoolbarap"}]},
               {"stored": "ap_journal"}]}
            """);
        Map<?, ?> checked = (Map<?, ?>) results.get(0).get("result");
        // The first check click, made before any org row exists, fails on the action itself with
        // the org-required error.
        assertEquals("组织不能为空。", ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(0)).get("error"));
        List<?> errors = (List<?>) ((Map<?, ?>) checked.get("data")).get("errorentry");
        // The orphan's row shows the journal id 900 in its billno column, and the missing-journal
        // row shows the payable's number.
        assertEquals("NoSourceBill 900, NoJournal AP-001", error(errors, 0) + ", " + error(errors, 1));
        Map<?, ?> repaired = (Map<?, ?>) results.get(1).get("result");
        // After repair the check finds nothing, so the error entry is empty.
        assertEquals("[]", String.valueOf(((Map<?, ?>) repaired.get("data")).get("errorentry")));
        List<?> journals = (List<?>) results.get(2).get("result");
        // Exactly one journal is left and it points at AP-001, so the orphan is gone and the
        // missing journal was made.
        assertEquals("1 AP-001", journals.size() + " " + ((Map<?, ?>) journals.get(0)).get("sourcebillno"));
    }

    /**
     * Formats a fault row as its error type and billno, separated by a space.
     */
    private static String error(List<?> rows, int row) {
        Map<?, ?> map = (Map<?, ?>) rows.get(row);
        return map.get("errortype") + " " + map.get("billno");
    }
}
