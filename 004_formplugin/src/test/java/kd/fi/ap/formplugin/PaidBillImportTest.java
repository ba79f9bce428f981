/*
 * Runs the opening paid-bill import through the host Runner and checks what it stores and what it
 * refuses. Each test hands a scenario to the host, either loaded by name through
 * ImportScenarios.run or written inline. It then reads the result list with
 * ImportScenarios.refused and ImportScenarios.stored. Their second argument is the step number
 * counted from 1, as the single-step scenario below reads it with 1.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The opening paid bills' import (PaidBillImport), through the host's import step as registered ("ap_paidbill.init"). */
class PaidBillImportTest {

    @Test
    void storesThePaidBillWithItsTotalsAndPayeeNameAndRefusesTheBillWithoutPayingOrg() {
        // Row 2 of the named scenario has no paying org and is refused. The stored bill's amounts
        // are compared through String.valueOf, so a decimal kept at a different scale, such as
        // 500.50, would not match.
        List<Map<String, Object>> results = ImportScenarios.run("import-paidbill-init");
        assertEquals(List.of("2: 付款组织不能为空！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals("Steel Ltd", bill.get("payeename"));
        assertEquals("10", bill.get("biztype"));
        assertEquals("500.5", String.valueOf(bill.get("actpayamt")));
        assertEquals("200.5", String.valueOf(row(bill, "entry", 1).get("e_unlockamt")));
    }

    @Test
    void checksEachRowsDateAgainstTheStartDateOfItsOwnOrg() {
        // Org 100 starts on 2026-06-01 and org 200 on 2027-01-01, and neither has finished its
        // init. PAID-O1's 2026-05-20 lies before org 100's start. PAID-O2's 2026-12-20 lies after
        // org 100's start but before org 200's. Only a check against each row's own org treats the
        // two rows alike, as both are stored and none is refused.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_exratetable": [{"id": 11, "number": "ERT-01", "name": "Rates"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "ap_init": [
                 {"id": 1, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2026-06-01", "isfinishinit": false},
                 {"id": 2, "org": {"$ref": "bos_org", "id": 200}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2027-01-01", "isfinishinit": false}]},
             "steps": [
               {"import": "ap_paidbill.init", "rows": [
                 {"billno": "PAID-O1", "org": {"number": "100"}, "payorg": {"number": "100"}, "bizdate": "2026-05-20",
                  "payee": {"number": "S001"}, "entry": [{"e_actamt": 100}]},
                 {"billno": "PAID-O2", "org": {"number": "200"}, "payorg": {"number": "200"}, "bizdate": "2026-12-20",
                  "payee": {"number": "S001"}, "entry": [{"e_actamt": 100}]}]}]}
            """);
        assertEquals(List.of(), ImportScenarios.refused(results, 1));
        assertEquals(List.of("PAID-O1", "PAID-O2"), ImportScenarios.stored(results, 1).stream().map(bill -> bill.get("billno")).toList());
    }
}
