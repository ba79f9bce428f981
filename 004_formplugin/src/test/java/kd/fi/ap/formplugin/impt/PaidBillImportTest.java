package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The paid bill's import (impt.PaidBillImport), through the host's import step as registered. */
class PaidBillImportTest {

    @Test
    void storesTheBillWithoutItsImportedStatusAndRefusesTheBillWithoutPayingOrg() {
        List<Map<String, Object>> results = ImportScenarios.run("import-paidbill");
        assertEquals(List.of("2: 付款组织不能为空！"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        assertEquals("PAID-001", stored.get(0).get("billno"));
        assertNull(stored.get(0).get("billstatus"));
    }
}
