package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The opening-period bills' import (PeriodBillImport), through the host's import step as registered ("ap_finapbill.period"). */
class PeriodBillImportTest {

    @Test
    void storesTheBillWithDiscountedPricesAndTaxAndRefusesTheBillWhoseRowLacksAQuantity() {
        // The import runs through the host's import step; index 1 below picks the same slot in
        // both the refused and the stored results.
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill-period");
        // The refused bill is rejected as a whole, so it leaves one message and no stored bill.
        assertEquals(List.of("2: 第1行分录数量不能为空！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        Map<String, Object> discounted = row(bill, "entry", 0);
        // compareTo ignores scale, so 90 and 90.00 both pass; the tax check below compares text,
        // so its scale does matter.
        assertEquals(0, new BigDecimal("90").compareTo(new BigDecimal(discounted.get("actprice").toString())));
        // 203.4 less the 23.4 tax leaves 180, and 23.4 is 13% of 180.
        assertEquals(0, new BigDecimal("203.4").compareTo(new BigDecimal(discounted.get("e_pricetaxtotal").toString())));
        assertEquals("23.4", String.valueOf(discounted.get("e_tax")));
        // The header total exceeds this row's 203.4 by 40, which comes from the bill's other rows.
        assertEquals("243.4", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("Standardpay", bill.get("billtype"));
    }
}
