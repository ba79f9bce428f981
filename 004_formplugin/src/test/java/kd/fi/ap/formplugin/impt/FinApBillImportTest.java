package kd.fi.ap.formplugin.impt;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The payable bill's import (FinApBillImport with FinApBillImportHelper), through the host's import step as registered. */
class FinApBillImportTest {

    @Test
    void storesTheBillWithAmountsAndPlanWorkedOutFromItsRowsAndRefusesTheBillWhoseRowLacksAPrice() {
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill");
        assertEquals(List.of("2: 第1行分录单价不能为空！"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        Map<String, Object> bill = stored.get(0);
        assertEquals("IMP-001", bill.get("billno"));
        assertEquals("import", bill.get("billsrctype"));
        assertEquals("113", String.valueOf(row(bill, "detailentry", 0).get("e_pricetaxtotal")));
        assertEquals("31.8", String.valueOf(row(bill, "detailentry", 1).get("e_pricetaxtotal")));
        assertEquals("144.8", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("144.8", String.valueOf(row(bill, "planentity", 0).get("planpricetax")));
    }
}
