/*
 * Runs the api-finapbill scenario through the host. The first call is accepted and the second
 * fails with the import's refusal text. The third step returns the stored bills, and only the
 * accepted bill is among them.
 */
package kd.fi.ap.formplugin.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The payable bill's open API (ApFinBillImportApiPlugin), through the host's api step as registered. */
class ApFinBillImportApiPluginTest {

    @Test
    void acceptsTheBodysBillAndStoresItThenFailsWithTheImportsMessageForABillWithoutPrice() {
        List<Map<String, Object>> results = ImportScenarios.run("api-finapbill");
        assertEquals(Map.of("success", true, "data", "accept success"), withoutNulls(ImportScenarios.result(results, 1)));
        assertEquals(Map.of("success", false, "message", "第1行分录单价不能为空！"), withoutNulls(ImportScenarios.result(results, 2)));
        // The third step's result is a list, so it is read from results directly instead of
        // through result.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> stored = (List<Map<String, Object>>) results.get(2).get("result");
        assertEquals(List.of("API-001"), stored.stream().map(bill -> bill.get("billno")).toList());
        assertEquals("144.8", String.valueOf(stored.get(0).get("pricetaxtotal")));
    }

    /**
     * Works on a copy, so null-valued keys can be dropped before comparing with Map.of, which
     * cannot hold nulls; the caller's map is unchanged.
     */
    static Map<String, Object> withoutNulls(Map<String, Object> result) {
        Map<String, Object> values = new java.util.HashMap<>(result);
        values.values().removeIf(java.util.Objects::isNull);
        return values;
    }
}
