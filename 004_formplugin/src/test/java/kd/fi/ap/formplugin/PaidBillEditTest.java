/*
 * Exercises the opening paid bill screen through Runner scenarios. A new bill takes its defaults
 * from the org's ap_init row, and row amounts roll up into head totals at the exchange rate. An
 * org with finished init is refused with the save and submit buttons hidden. Copies made from the
 * list or the screen reopen as fresh unsettled bills, and a copy for an org with no init row opens
 * showing an error rather than failing.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The opening paid bill's screen (form.ap_paidbill): defaults from the org's init settings, amounts, finished orgs. */
class PaidBillEditTest {

    /**
     * Org 100's init is unfinished, so a new bill opens with defaults. Org 200's init is finished,
     * so a new bill for it is refused.
     */
    @Test
    void newBillTakesInitDefaultsAndRowAmountsSumIntoTheHeadAndAFinishedOrgIsRefused() {
        // Step 0 sets rate 1.5, adds two rows with 100 and 33.33, then deletes row 0. Step 1 opens
        // a new bill with SELECT_ORG_ID 200.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true}, {"id": 200, "number": "200", "name": "Branch"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2, "priceprecision": 2}],
               "bd_exratetable": [{"id": 3, "number": "ER", "name": "Rates"}],
               "ap_init": [
                 {"id": 7, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 3}, "startdate": "2026-01-01", "isfinishinit": false},
                 {"id": 8, "org": {"$ref": "bos_org", "id": 200}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 3}, "startdate": "2026-01-01", "isfinishinit": true}]},
             "steps": [
               {"screen": "ap_paidbill", "initialized": true, "actions": [
                 {"set": "exchangerate", "value": 1.5}, {"addRow": "entry", "count": 2},
                 {"set": "e_actamt", "value": 100, "row": 0}, {"set": "e_actamt", "value": 33.33, "row": 1},
                 {"deleteRow": "entry", "row": 0}]},
               {"screen": "ap_paidbill", "initialized": true, "params": {"SELECT_ORG_ID": 200}}]}
            """);
        // The data is the state after the row deletion, so the head totals reflect only the 33.33
        // row.
        Map<?, ?> bill = (Map<?, ?>) ((Map<?, ?>) results.get(0).get("result")).get("data");
        // The bill date is the day before the org started; currency, rate table and pay org come from its settings.
        assertEquals("2025-12-31 00:00:00 1 3 100", bill.get("bizdate") + " " + bill.get("currency") + " "
            + bill.get("exratetable") + " " + bill.get("payorg"));
        // After the first row is deleted the head keeps the rest: 33.33 x 1.5 = 49.995, rounded to 50.
        assertEquals("33.33 50", bill.get("actpayamt") + " " + bill.get("localamt"));
        Map<?, ?> finished = (Map<?, ?>) results.get(1).get("result");
        // The error and the hidden bar_save, bar_submit and bar_submitandnew are read from the
        // second step.
        assertEquals("[error: 组织已经初始化完成，不能新增期初单据！] {bar_save=false, bar_submit=false, bar_submitandnew=false}",
            finished.get("requests") + " " + finished.get("visible"));
    }

    /**
     * PD-5 is copied twice, once from the list and once from its own screen. Each copy opens as a
     * new ap_paidbill and is saved, and the stored step then returns the original plus both
     * copies.
     */
    @Test
    void aCopyFromTheListOrTheScreenOpensUnsettledAndSaves() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}, "startdate": "2026-01-01"}],
               "ap_paidbill": [{"id": 5, "billno": "PD-5", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "entry": [{"id": 51, "e_actamt": 100, "e_settledamt": 40, "e_unsettledamt": 60}]}]},
             "steps": [
               {"list": "ap_paidbill", "actions": [{"select": [5]}, {"operate": "copy"}, {"open": "ap_paidbill", "actions": [{"operate": "save"}]}]},
               {"screen": "ap_paidbill", "id": 5, "actions": [{"operate": "copy"}, {"open": "ap_paidbill", "actions": [{"operate": "save"}]}]},
               {"stored": "ap_paidbill"}]}
            """);
        // afterCopyData (create4Copy) reopens each copy: saved, unsettled at its paid amount, with the base currency.
        assertEquals("[C 40 60 null, A 0 100 1, A 0 100 1]", String.valueOf(((List<?>) results.get(2).get("result")).stream().map(bill -> {
            // Only the first entry row of each stored bill is read.
            Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) bill).get("entry")).get(0);
            // The original stays C, 40 settled and 60 unsettled, with no basecurrency. Each copy
            // resets to 0 settled and 100 unsettled, equal to its e_actamt, and takes currency 1
            // from org 100's init.
            return ((Map<?, ?>) bill).get("billstatus") + " " + row.get("e_settledamt") + " " + row.get("e_unsettledamt") + " "
                + ((Map<?, ?>) bill).get("basecurrency");
        }).toList()));
    }

    /**
     * Org 100 has no ap_init row, so the copied bill cannot take init defaults.
     */
    @Test
    void aCopyForAnOrgWithoutInitSettingsOpensWithItsErrorInsteadOfFailing() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true}],
               "ap_paidbill": [{"id": 5, "billno": "PD-5", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "entry": [{"id": 51, "e_actamt": 100, "e_settledamt": 40, "e_unsettledamt": 60}]}]},
             "steps": [
               {"list": "ap_paidbill", "actions": [{"select": [5]}, {"operate": "copy"}, {"open": "ap_paidbill", "actions": []}]}]}
            """);
        // Action index 2 is the open of the copy; a null error means opening did not throw.
        Map<?, ?> opened = (Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(2);
        assertEquals(null, opened.get("error"));
        // The missing-init error arrives as a request in the opened copy's view instead.
        assertEquals("[error: 组织未进行初始化设置，不能新增期初单据！]",
            String.valueOf(((Map<?, ?>) ((Map<?, ?>) opened.get("result")).get("view")).get("requests")));
    }
}
