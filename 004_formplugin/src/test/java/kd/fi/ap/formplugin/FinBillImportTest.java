/*
 * Imports opening payable bills through the host's registered "ap_finapbill.init" import step,
 * either from named scenarios run by ImportScenarios or from an inline Runner scenario. Assertions
 * read the refused rows as "row: message" strings and the bills stored by the import step.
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

/** The opening payable bills' import (FinBillImport), through the host's import step as registered ("ap_finapbill.init"). */
class FinBillImportTest {

    @Test
    void storesTheOpeningBillWithItsAmountsAndPlanAndRefusesTheBillWhoseRowLacksAPrice() {
        // Runs the named scenario, then reads its refusals and stored bills by step index 1.
        List<Map<String, Object>> results = ImportScenarios.run("import-finapbill-init");
        assertEquals(List.of("2: 第1行分录录入含税单价关闭时，单价不能为空！"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        Map<String, Object> bill = stored.get(0);
        assertEquals(true, bill.get("isperiod"));
        assertEquals("Steel Ltd", bill.get("asstactname"));
        // The stored tax of 13 and the price-tax total of 144.8 are derived by the import from
        // each row's quantity, price and tax rate.
        assertEquals("13", String.valueOf(row(bill, "detailentry", 0).get("e_tax")));
        assertEquals("144.8", String.valueOf(bill.get("pricetaxtotal")));
        // Compared with compareTo so that a zero of any scale passes.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(bill, "planentity", 0).get("plansettledamt")));
    }

    @Test
    void refusesOpeningBillsOnceInitIsFinishedOrdinaryBillsBeforeTheCurrentDateAndUnknownOrgs() {
        List<Map<String, Object>> results = ImportScenarios.run("import-init-rules");
        // Each refusal has its own cause: row 1 is an opening bill after initialization ended, row
        // 2 is an ordinary bill dated before the current date, and row 3 names an org that does
        // not exist.
        assertEquals(List.of("1: 已结束初始化不允许导入期初单据。", "2: 业务日期不能小于当前日期2026-12-01！", "3: 应付组织信息不存在！"),
            ImportScenarios.refused(results, 1));
        assertEquals(List.of("IR-4"), ImportScenarios.stored(results, 1).stream().map(bill -> bill.get("billno")).toList());
        // The later import step is refused as a whole because that org has finished
        // initialization.
        assertEquals(List.of("1: 应付组织已经结束初始化，不能导入数据！"), ImportScenarios.refused(results, 2));
    }

    @Test
    void keepsThePlanRowsOwnDueDateWhenTheBillHasNone() {
        // The org's AP setup starts on 2027-01-01 with initialization unfinished, so a bill dated
        // 2026-12-20 is imported as an opening bill; the bill itself gives no due date, and only
        // its plan row has one.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fispurchase": true}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2, "priceprecision": 4}],
               "bd_exratetable": [{"id": 11, "number": "ERT-01", "name": "Rates"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                 "exratetable": {"$ref": "bd_exratetable", "id": 11}, "startdate": "2027-01-01", "isfinishinit": false}]},
             "steps": [
               {"import": "ap_finapbill.init", "rows": [{"billno": "FIN-D01", "org": {"number": "100"}, "bizdate": "2026-12-20",
                 "asstact": {"number": "S001"}, "currency": {"number": "CNY"}, "detailentry": [{"quantity": 1, "price": 100, "taxrate": 0}],
                 "planentity": [{"planpricetax": 100, "planduedate": "2027-01-15"}]}]}]}
            """);
        assertEquals(List.of(), ImportScenarios.refused(results, 1));
        // The plan row keeps its own 2027-01-15 due date, stored with a midnight time of day.
        assertEquals("2027-01-15 00:00:00", String.valueOf(row(ImportScenarios.stored(results, 1).get(0), "planentity", 0).get("planduedate")));
    }
}
