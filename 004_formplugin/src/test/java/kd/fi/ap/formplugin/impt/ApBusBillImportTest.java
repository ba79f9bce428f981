package kd.fi.ap.formplugin.impt;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The business payable's import (ApBusBillImport with BusApBillImportHelper), through the host's import step as registered. */
class ApBusBillImportTest {

    @Test
    void storesTheBillWithAmountsFromItsPricesWithTaxAndRefusesTheBillWhoseRowLacksThePriceWithTax() {
        List<Map<String, Object>> results = ImportScenarios.run("import-busbill");
        assertEquals(List.of("2: 第1行分录含税单价不能为空！"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        Map<String, Object> bill = stored.get(0);
        assertEquals("BUS-001", bill.get("billno"));
        assertEquals("200", String.valueOf(row(bill, "entry", 0).get("e_amount")));
        assertEquals("5", String.valueOf(row(bill, "entry", 1).get("e_discountamount")));
        assertEquals("271", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("271", String.valueOf(bill.get("uninvoicedamt")));
    }
}
