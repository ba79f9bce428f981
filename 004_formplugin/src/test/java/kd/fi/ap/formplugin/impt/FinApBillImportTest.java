/*
 * Runs the payable bill import scenarios and checks their step results through ImportScenarios.
 * The first scenario stores one bill whose row totals, header total and payment plan are worked
 * out from its rows. The rules scenario has two import steps: step 1 is a plain import, and step 2
 * is an override that rewrites a bill already stored. Two tests read the same rules scenario, so
 * each check picks its step by number.
 */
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
        // The header total is the sum of the row totals, 113 + 31.8 = 144.8, and the single plan
        // row takes the whole of it.
        assertEquals("144.8", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("144.8", String.valueOf(row(bill, "planentity", 0).get("planpricetax")));
    }

    @Test
    void refusesSubmittedBillsAndRowsBothContractCostAndPrepaidAndWorksOutTotalsWithTaxAndGiftRows() {
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill-rules");
        assertEquals(List.of("1: 单据状态为已提交或已审核的单据不允许引入。", "3: 合同履约成本和代垫标识不能同时打开。"),
            ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals("100", String.valueOf(row(bill, "detailentry", 0).get("e_amount")));
        assertEquals("30", String.valueOf(row(bill, "detailentry", 1).get("discountamount")));
        // The gift row keeps a discount of 30 but has a price-with-tax total of 0, so it adds
        // nothing to the header total of 113.
        assertEquals("0", String.valueOf(row(bill, "detailentry", 1).get("e_pricetaxtotal")));
        assertEquals("113", String.valueOf(bill.get("pricetaxtotal")));
    }

    @Test
    void overrideRecalculatesTheNamedRowKeepingTheCurrencyAndRefusesASourceLinkedRowWithoutEntryId() {
        // Step 2 of the rules scenario is the override import; it refuses a new row that still
        // names a source bill and source entry.
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill-rules");
        assertEquals(List.of("2: 更新引入新增分录时，源单id、源单分录id必须为空。"), ImportScenarios.refused(results, 2));
        Map<String, Object> bill = ImportScenarios.stored(results, 2).get(0);
        // The override keeps the stored bill's id 5000 and its currency 1, and the bill is left
        // with one detail row.
        assertEquals(5000L, ((Number) bill.get("id")).longValue());
        assertEquals(1L, ((Number) bill.get("currency")).longValue());
        assertEquals(1, ((List<?>) bill.get("detailentry")).size());
        assertEquals("180.8", String.valueOf(bill.get("pricetaxtotal")));
        assertEquals("90.8", String.valueOf(row(bill, "detailentry", 0).get("e_uninvoicedamt")));
    }
}
