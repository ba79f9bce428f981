/*
 * Runs the import scenario for opening business payables and checks the bills it refused and the
 * bill it stored, through the shared scenario helpers.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The opening business payables' import (BusBillImport), through the host's import step as registered ("ap_busbill.init"). */
class BusBillImportTest {

    /**
     * One bill is refused for a row lacking the price with tax; the stored bill has a 200 row and
     * a gift row at price 0, and its total of 226 comes from the first row alone.
     */
    @Test
    void storesTheOpeningBillWithAGiftRowAtNoPriceAndRefusesTheBillWhoseRowLacksThePriceWithTax() {
        List<Map<String, Object>> results = ImportScenarios.run("import-busbill-init");
        // The refusal arrives as a single message, prefixed with 2, that names the entry's first
        // row.
        assertEquals(List.of("2: 第1行分录录入含税单价开启时，含税单价不能为空！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals("200", String.valueOf(row(bill, "entry", 0).get("e_amount")));
        assertEquals("0", String.valueOf(row(bill, "entry", 1).get("e_taxunitprice")));
        assertEquals("226", String.valueOf(bill.get("pricetaxtotal")));
    }
}
