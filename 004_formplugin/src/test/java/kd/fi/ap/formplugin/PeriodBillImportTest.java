/*
 * Checks the opening-period payable import through the host's import step, from a stored scenario
 * and from rows given inline. ImportScenarios.refused and stored read a step's refused messages
 * and stored bills by step index. Each message starts with the number of the row in the import.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The opening-period bills' import (PeriodBillImport), through the host's import step as registered ("ap_finapbill.period"). */
class PeriodBillImportTest {

    @Test
    void storesTheBillWithDiscountedPricesAndTaxAndRefusesTheBillWhoseRowLacksAQuantity() {
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill-period");
        // Only the second bill is refused, because its first entry row lacks a quantity.
        assertEquals(List.of("2: 第1行分录数量不能为空！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        Map<String, Object> discounted = row(bill, "entry", 0);
        // compareTo is used so that 90 and 90.00 both pass whatever their scale.
        assertEquals(0, new BigDecimal("90").compareTo(new BigDecimal(discounted.get("actprice").toString())));
        // 203.4 with tax, less 23.4 of tax, leaves 180 before tax, and 13% of 180 is 23.4.
        assertEquals(0, new BigDecimal("203.4").compareTo(new BigDecimal(discounted.get("e_pricetaxtotal").toString())));
        assertEquals("23.4", String.valueOf(discounted.get("e_tax")));
        // The header total is 40 above this row's 203.4.
        assertEquals("243.4", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("Standardpay", bill.get("billtype"));
    }

    @Test
    void checksEachRowsDateAgainstTheStartDateOfItsOwnOrg() {
        // Both rows share one business date, which falls after org 200's start date and before org
        // 100's. Each row is checked against its own org, so only the second is refused, with org
        // 200's start date in the message. Checked against the user's org 100 alone, neither row
        // would be refused.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_exratetable": [{"id": 11, "number": "ERT-01", "name": "Rates"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "ap_init": [
                 {"id": 1, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2027-01-01", "isfinishinit": false},
                 {"id": 2, "org": {"$ref": "bos_org", "id": 200}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2026-06-01", "isfinishinit": false}]},
             "steps": [
               {"import": "ap_finapbill.period", "rows": [
                 {"billno": "PER-O1", "org": {"number": "100"}, "bizdate": "2026-12-20", "asstact": {"number": "S001"},
                  "entry": [{"quantity": 1, "price": 40}]},
                 {"billno": "PER-O2", "org": {"number": "200"}, "bizdate": "2026-12-20", "asstact": {"number": "S001"},
                  "entry": [{"quantity": 1, "price": 40}]}]}]}
            """);
        assertEquals(List.of("2: 付款日期不能大于等于启用日期2026-06-01！"), ImportScenarios.refused(results, 1));
    }
}
