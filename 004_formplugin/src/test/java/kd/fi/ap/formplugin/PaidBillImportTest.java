package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The opening paid bills' import (PaidBillImport), through the host's import step as registered ("ap_paidbill.init"). */
class PaidBillImportTest {

    @Test
    void storesThePaidBillWithItsTotalsAndPayeeNameAndRefusesTheBillWithoutPayingOrg() {
        List<Map<String, Object>> results = ImportScenarios.run("import-paidbill-init");
        assertEquals(List.of("2: 付款组织不能为空！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals("Steel Ltd", bill.get("payeename"));
        assertEquals("10", bill.get("biztype"));
        assertEquals("500.5", String.valueOf(bill.get("actpayamt")));
        assertEquals("200.5", String.valueOf(row(bill, "entry", 1).get("e_unlockamt")));
    }
}
