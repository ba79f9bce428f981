/*
 * Checks the purchase invoice import through the host's import step, with the stored
 * import-invoice scenario as it is and with one price removed. Refused messages and stored bills
 * are read by step index through ImportScenarios.
 */
package kd.fi.ap.formplugin.formservice.invoice;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The purchase invoice's import (ApInvoiceBillImportHelper), through the host's import step as registered. */
class ApInvoiceBillImportHelperTest {

    @Test
    void storesTheInvoiceWithMaterialDefaultsAndAFreeGiftRowAndRefusesTheOneWithoutUnitPrice() {
        List<Map<String, Object>> results = ImportScenarios.run("import-invoice");
        // The second invoice is refused: no total with tax was chosen as the input, so its unit
        // price is required.
        assertEquals(List.of("2: 未选择录入价税合计,单价不能为空"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals("Steel plate", row(bill, "entry", 0).get("e_invname"));
        assertEquals("113", String.valueOf(row(bill, "entry", 0).get("e_pricetaxtotal")));
        // The second row is the gift: a discount of 20 and a total of 0.
        assertEquals("20", String.valueOf(row(bill, "entry", 1).get("discountamt")));
        assertEquals("0", String.valueOf(row(bill, "entry", 1).get("e_pricetaxtotal")));
        // The unmatched amount starts at the invoice's full 113.
        assertEquals("113", String.valueOf(bill.get("unmatchamt")));
        assertEquals(100L, ((Number) bill.get("purorg")).longValue());
    }

    @Test
    void aGiftRowWithoutUnitPriceIsImportedAtZero() throws IOException {
        String scenario;
        try (InputStream in = getClass().getResourceAsStream("/scenarios/import-invoice.json")) {
            scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // String.replace removes every "price": 20, from the scenario text, taking away the gift
        // row's unit price; everything else stays as in the other test.
        List<Map<String, Object>> results = Runner.run(scenario.replace("\"price\": 20,", ""));
        assertEquals(List.of("2: 未选择录入价税合计,单价不能为空"), ImportScenarios.refused(results, 1));
        // The gift row without a price is still stored at 0, and the other invoice's refusal is
        // unchanged.
        assertEquals("0", String.valueOf(row(ImportScenarios.stored(results, 1).get(0), "entry", 1).get("e_pricetaxtotal")));
    }
}
