/*
 * Runs the api-busbill scenario through the host. The first API call is accepted and the second
 * fails with the import's own refusal message. The third step's result lists the stored bills.
 * Result maps are compared after their nulls are dropped, using the helper in
 * ApFinBillImportApiPluginTest.
 */
package kd.fi.ap.formplugin.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The business payable's open API (ApBusBillImportApiPlugin), through the host's api step as registered. */
class ApBusBillImportApiPluginTest {

    @Test
    void acceptsTheBodysBillKeepingItsDateThenFailsWithTheImportsMessageForABillWithoutPriceWithTax() {
        List<Map<String, Object>> results = ImportScenarios.run("api-busbill");
        assertEquals(Map.of("success", true, "data", "accept success"),
            ApFinBillImportApiPluginTest.withoutNulls(ImportScenarios.result(results, 1)));
        assertEquals(Map.of("success", false, "message", "第1行分录含税单价不能为空！"),
            ApFinBillImportApiPluginTest.withoutNulls(ImportScenarios.result(results, 2)));
        // results.get(2) is the third step, read directly because its result is a list of bills
        // rather than a map.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> stored = (List<Map<String, Object>>) results.get(2).get("result");
        assertEquals(List.of("API-B01"), stored.stream().map(bill -> bill.get("billno")).toList());
        // The business date is kept as sent in the body, at midnight.
        assertEquals("2026-12-15 00:00:00", stored.get(0).get("bizdate"));
        assertEquals("271", String.valueOf(stored.get(0).get("pricetaxtotal")));
    }
}
