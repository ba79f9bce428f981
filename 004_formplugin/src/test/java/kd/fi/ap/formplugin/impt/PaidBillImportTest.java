package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The paid bill's import (impt.PaidBillImport, the screen's import hooks of PaidBillEdit), through the host's import step as registered. */
class PaidBillImportTest {

    @Test
    void storesTheBillWithoutItsImportedStatusAndRefusesTheBillWithoutPayingOrg() {
        List<Map<String, Object>> results = ImportScenarios.run("import-paidbill");
        assertEquals(List.of("2: 付款组织不能为空！"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        assertEquals("PAID-001", stored.get(0).get("billno"));
        // The status from the import file is not kept on the stored bill.
        assertNull(stored.get(0).get("billstatus"));
        // The screen's hooks fill the paid amounts, the base currency, the rate and the business type.
        assertEquals("500.5 500.5 1 1 10", stored.get(0).get("actpayamt") + " " + stored.get(0).get("localamt") + " "
            + stored.get(0).get("basecurrency") + " " + stored.get(0).get("exchangerate") + " " + stored.get(0).get("biztype"));
    }
}
