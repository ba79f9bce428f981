/*
 * Drives the payment application import through the host Runner, with scenarios loaded by name,
 * read from a classpath resource or written inline. The assertions read each import step's refused
 * messages and stored bills through ImportScenarios, and each message starts with the number of
 * its row. The rules scenario has two steps: the first imports new applications, and the second
 * imports updates aimed at existing bills.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The payment application's import (PayApplyImportCheck with ApplyPayBillImportHelper), through the host's import step as registered. */
class PayApplyImportCheckTest {

    @Test
    void storesTheApplicationUnderItsSettleOrgWithApprovedAmountsAndRefusesTheOneWithoutApplyAmount() {
        // Row 2 is refused for a zero apply amount. The stored bill lands under org 100 and has no
        // source bill id or locked amount. Its header totals, 300 applied and 280 approved, are
        // checked beside the first row's approved 200.
        List<Map<String, Object>> results = ImportScenarios.run("import-payapply");
        assertEquals(List.of("2: 分录第1行：申请金额不允许为0！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals(100L, ((Number) bill.get("org")).longValue());
        assertNull(bill.get("sourcebillid"));
        assertNull(row(bill, "entry", 0).get("lockedamt"));
        assertEquals("200", String.valueOf(row(bill, "entry", 0).get("e_approvedamt")));
        assertEquals("300", String.valueOf(bill.get("applyamount")));
        assertEquals("280", String.valueOf(bill.get("approvalamount")));
    }

    @Test
    void refusesApplyAmountsBeyondOrAgainstThePayAmountAndAnOverrideChangingTheSourcesPayAmount() {
        // Step 1 refuses row 1 for an apply amount out of range and row 2 for apply and pay
        // amounts of different signs, yet the bill it stores carries applyamount -80. Step 2
        // refuses an update whose pay amount differs from its source bill's, and one whose target
        // bill is missing or not unique.
        List<Map<String, Object>> results = ImportScenarios.run("import-payapply-rules");
        assertEquals(List.of("1: 分录第1行：申请金额应>0且≤应付金额！", "2: 分录第1行：应付金额、申请金额需方向相同！"),
            ImportScenarios.refused(results, 1));
        assertEquals("-80", String.valueOf(ImportScenarios.stored(results, 1).get(0).get("applyamount")));
        assertEquals(List.of("1: 更新引入存在源单时引入应付金额和源单不等！", "2: 目标单据不存在或目标单据不唯一！"),
            ImportScenarios.refused(results, 2));
    }

    @Test
    void anOverrideKeyedByTheBillNumberAloneUpdatesTheBillItNames() throws Exception {
        String scenario;
        // If the resource is missing, getResourceAsStream returns null and readAllBytes throws
        // NullPointerException; otherwise the try block closes the stream once it is read.
        try (InputStream in = getClass().getResourceAsStream("/scenarios/import-payapply-rules.json")) {
            scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first replace edits the update key text of the scenario so that it holds billno
        // alone. The second raises the first e_payamount from 250 to 300. After both, step 2 stops
        // refusing row 1 over the pay amount and stores it with applyamount 100, leaving only row
        // 2's missing-target refusal.
        List<Map<String, Object>> results = Runner.run(scenario.replace("\",billno\"", "\"billno\"")
            .replaceFirst("\"e_payamount\": 250", "\"e_payamount\": 300"));
        assertEquals(List.of("2: 目标单据不存在或目标单据不唯一！"), ImportScenarios.refused(results, 2));
        assertEquals("100", String.valueOf(ImportScenarios.stored(results, 2).get(0).get("applyamount")));
    }

    @Test
    void anImportedRowWithoutSettlementTypeTakesTheDefaultOne() {
        // Settlement type 71 is the only one and is both default and enabled; the imported row
        // names no settlement type and comes out with 71.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office", "fispurchase": true, "fisbankroll": true}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_exratetable": [{"id": 11, "number": "ERT-01", "name": "Rates"}],
               "bd_settlementtype": [{"id": 71, "number": "JSFS01", "name": "Wire", "isdefault": true, "enable": true}],
               "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                 "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2026-01-01", "isfinishinit": true}]},
             "steps": [{"import": "ap_payapply", "rows": [{"billno": "PA-009", "applyorg": {"number": "100"}, "settleorg": {"number": "100"},
               "entry": [{"e_payamount": 300, "e_applyamount": 200}]}]}]}
            """);
        assertEquals("71", String.valueOf(row(ImportScenarios.stored(results, 1).get(0), "entry", 0).get("e_settlementtype")));
    }
}
