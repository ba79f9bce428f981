/*
 * Runs the business payable import scenarios through ImportScenarios and checks step 1 of each.
 * The import log's refusals are read as "row: message" strings, and the bills the step stored are
 * read beside them. The first test expects one bill stored, with its row and header amounts filled
 * in from its prices with tax, and one bill refused. The second test expects only refusals, one
 * per row, for settlement types and for discount ranges.
 */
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
        // The header total and the uninvoiced amount both come out as 271, so after import the
        // whole price-with-tax total is still uninvoiced.
        assertEquals("271", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("271", String.valueOf(bill.get("uninvoicedamt")));
    }

    @Test
    void refusesDisabledOrUnknownSettlementTypesAndDiscountsOutsideTheirRange() {
        assertEquals(List.of("1: 编码为JSFS09的结算方式为禁用状态！", "2: 编码为JSFS77的结算方式在系统内不存在！",
            "3: BR-3：“明细”第2行，“折扣方式”为“折扣率”时，折扣率范围为[0,100]", "4: 录入含税单价=是时，单位折扣额需≤含税单价且≥0"),
            ImportScenarios.refused(ImportScenarios.run("import-busbill-rules"), 1));
    }
}
