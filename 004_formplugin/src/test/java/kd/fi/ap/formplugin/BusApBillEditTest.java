/*
 * Exercises the business payable bill's screen through the host runner over one shared data set.
 * It covers a new bill's defaults and amounts, tax-included prices with discounts and allocation,
 * material filtering and the core bill link, opening-bill rules, the audited bill's toolbar,
 * write-off and revaluation. The data is a text block with two holes that run fills with the org's
 * arrival reversal parameter and the stored bill's revaluation flag, so each test chooses those
 * two switches and supplies its own steps. Results are round-tripped through fastjson so nested
 * values can be read with typed getters.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** The business payable bill's screen (ap_busbill: BusApBillEdit over its AR/AP base) and its revaluation. */
class BusApBillEditTest {

    /**
     * This is the runner's JSON body without its braces or steps, and it ends with a comma so run
     * can append the steps key. The first %s is ap_004's value and the second is bill 901's
     * hadrevaluation. The percent sign in the tax rate name is doubled so formatted keeps it
     * literal. Currency 2 has 0 decimals and a rate of 0.05 to currency 1. Bill 901's row 911 is
     * linked to inbound row 811.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_004", "value": %s}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2, "priceprecision": 4},
                          {"id": 2, "number": "JPY", "name": "Yen", "amtprecision": 0, "priceprecision": 2}],
          "arap_intertaxorg": [{"org": {"$ref": "bos_org", "id": 100}, "enable": true}],
          "bd_exratetable": [{"id": 7, "number": "ER", "name": "Rates"}],
          "bd_exrate": [{"exctable": {"$ref": "bd_exratetable", "id": 7}, "orgcur": {"$ref": "bd_currency", "id": 2},
                         "cur": {"$ref": "bd_currency", "id": 1}, "excval": 0.05, "effectdate": "2026-01-01"}],
          "ap_init": [{"id": 90, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                       "exratetable": {"$ref": "bd_exratetable", "id": 7}, "startdate": "2026-01-01", "isfinishinit": true}],
          "bd_supplier": [{"id": 501, "number": "S01", "name": "Supplier one"}],
          "bd_taxrate": [{"id": 13, "number": "V13", "name": "13%%", "taxrate": 13}],
          "bd_measureunits": [{"id": 61, "number": "PCS", "name": "Piece", "precision": 2}],
          "bd_material": [{"id": 71, "number": "M01", "name": "Bolt", "materialtype": "1", "baseunit": {"$ref": "bd_measureunits", "id": 61}},
                          {"id": 72, "number": "M02", "name": "Freight", "materialtype": "9"}],
          "bos_billtype": [{"id": 31, "number": "ap_busbill_stadpur_BT_S", "name": "Standard purchase"}],
          "im_purinbill": [{"id": 801, "billno": "IN-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                            "supplier": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                            "exchangerate": 1.0, "biztime": "2026-03-01",
                            "billentry": [{"id": 811, "material": {"$ref": "bd_material", "id": 71},
                              "unit": {"$ref": "bd_measureunits", "id": 61}, "qty": 10.0, "unverifyqty": 10.0, "price": 120.0, "amount": 1200.0}]}],
          "ap_busbill": [{"id": 901, "billno": "BUS-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                          "hadrevaluation": %s, "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 501},
                          "currency": {"$ref": "bd_currency", "id": 1}, "basecurrency": {"$ref": "bd_currency", "id": 1},
                          "exchangerate": 1.0, "amount": 1200.0, "pricetaxtotal": 1200.0,
                          "entry": [{"id": 911, "seq": 1, "e_material": {"$ref": "bd_material", "id": 71},
                            "e_measureunit": {"$ref": "bd_measureunits", "id": 61}, "e_quantity": 10.0, "e_unwoffqty": 10.0, "e_unwoffamt": 1200.0,
                            "e_unitprice": 120.0, "e_amount": 1200.0, "e_pricetaxtotal": 1200.0}]}]
        },
        "links": [{"source": "im_purinbill", "sourceId": 801, "sourceEntryId": 811,
                   "target": "ap_busbill", "targetId": 901, "targetEntryId": 911}],
        """;

    /**
     * Fills the two holes in order, then wraps the result in braces with a steps array; steps must
     * be step objects separated by commas.
     */
    private static List<Map<String, Object>> run(boolean arrivalReversal, boolean revalued, String steps) {
        return Runner.run("{" + DATA.formatted(arrivalReversal, revalued) + "\"steps\": [" + steps + "]}");
    }

    /**
     * Serializes the value and parses it again so that nested maps and lists can be read with
     * fastjson getters such as getBigDecimal.
     */
    private static JSONObject json(Object value) {
        return JSON.parseObject(JSON.toJSONString(value));
    }

    /**
     * The first step builds a yen bill, sets the quantity to zero after pricing, adds and then
     * deletes a second row, and submits; the second step submits a bill in the base currency.
     */
    @Test
    void newBillFillsDefaultsAmountsFollowAndSubmitStoresIt() {
        List<Map<String, Object>> results = run(true, false, """
            {"screen": "ap_busbill", "actions": [
              {"set": "asstact", "value": 501},
              {"set": "currency", "value": 2},
              {"addRow": "entry"},
              {"set": "e_material", "value": 71, "row": 0},
              {"set": "e_quantity", "value": 3, "row": 0},
              {"set": "e_unitprice", "value": 100.4, "row": 0},
              {"set": "taxrateid", "value": 13, "row": 0},
              {"set": "e_taxrate", "value": 13, "row": 0},
              {"set": "e_quantity", "value": 0, "row": 0},
              {"addRow": "entry"},
              {"set": "e_quantity", "value": 2, "row": 1},
              {"deleteRow": "entry", "row": 1},
              {"operate": "submit"}]},
            {"screen": "ap_busbill", "actions": [{"set": "asstact", "value": 501}, {"addRow": "entry"},
              {"set": "e_quantity", "value": 2, "row": 0}, {"set": "e_unitprice", "value": 50, "row": 0}, {"operate": "submit"}]}
            """);
        JSONObject step = json(results.get(0));
        JSONArray actions = step.getJSONArray("actions");
        // The submit is the last action, and its result and stored bill are attached to that
        // action.
        JSONObject submit = actions.getJSONObject(actions.size() - 1);
        // The action's JSON is the failure message, so a refused submit shows why.
        assertTrue(submit.getJSONObject("result").getBooleanValue("success"), submit.toJSONString());
        JSONObject stored = submit.getJSONObject("stored");
        // Defaults from the org's init: base currency, rate table, payment org, manual source.
        assertEquals(1L, stored.getLongValue("basecurrency"));
        assertEquals(7L, stored.getLongValue("exratetable"));
        assertEquals(100L, stored.getLongValue("payorg"));
        assertEquals("manual", stored.getString("billsrctype"));
        // Submit leaves the bill in status B rather than audited.
        assertEquals("B", stored.getString("billstatus"));
        // 3 x 100.4 at 13% in yen (no decimals), 0.05 to the yuan as the rate table keeps it; the zero quantity was refused.
        JSONArray entry = stored.getJSONArray("entry");
        // One row is left, because the second row was deleted before the submit.
        assertEquals(1, entry.size());
        assertEquals(0, entry.getJSONObject(0).getBigDecimal("e_quantity").compareTo(new java.math.BigDecimal(3)));
        // Traced: 3 x 100.4 = 301.2 rounds to 301 with no decimals, the tax is 39 and the total
        // 340; multiplied by 0.05, these give 15.05 and 17 in the yuan's two decimals.
        assertEquals("301 39 340 15.05 17", stored.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " "
            + stored.getBigDecimal("tax").stripTrailingZeros().toPlainString() + " "
            + stored.getBigDecimal("pricetaxtotal").stripTrailingZeros().toPlainString() + " "
            + stored.getBigDecimal("localamt").stripTrailingZeros().toPlainString() + " "
            + stored.getBigDecimal("pricetaxtotalbase").stripTrailingZeros().toPlainString());
        // The org keeps international tax: one tax row per rate, amounts and taxes summed.
        JSONObject tax = stored.getJSONArray("taxentry").getJSONObject(0);
        // The single tax row has rate 13, base 301 and tax 39, the sums of the one entry row at
        // that rate.
        assertEquals("13 301 39", tax.getBigDecimal("t_taxrate").toPlainString() + " " + tax.getBigDecimal("t_taxbase").toPlainString()
            + " " + tax.getBigDecimal("t_tax").toPlainString());
        // The submitted bill's toolbar: unsubmit and audit shown, save and submit no longer usable.
        JSONObject view = step.getJSONObject("result");
        // These flags come from the first step's view after the submit.
        assertTrue(view.getJSONObject("visible").getBooleanValue("bar_unsubmit"));
        assertFalse(view.getJSONObject("visible").getBooleanValue("bar_save"));
        assertFalse(view.getJSONObject("enabled").getBooleanValue("bar_submit"));
        // The exchange rate field stays editable on this foreign-currency bill.
        assertTrue(view.getJSONObject("enabled").getBooleanValue("exchangerate"));
        // In the base currency the rate is 1 and the local amounts are the bill's.
        JSONArray inBase = json(results.get(1)).getJSONArray("actions");
        JSONObject base = inBase.getJSONObject(inBase.size() - 1).getJSONObject("stored");
        // 2 x 50 = 100, and at rate 1 the local amount is also 100.
        assertEquals("1 100", base.getBigDecimal("exchangerate").stripTrailingZeros().toPlainString() + " "
            + base.getBigDecimal("localamt").stripTrailingZeros().toPlainString());
    }

    /**
     * A tax-included bill with a 10% row discount has its row copied, gets a total discount of 10
     * from its dialog, allocates 50% of expenses, and is saved.
     */
    @Test
    void taxIncludedPricesDiscountsACopiedRowATotalDiscountAndExpenseAllocationReachTheStoredBill() {
        // Only the first step's actions are kept; the last of them is the save.
        JSONArray actions = json(run(true, false, """
            {"screen": "ap_busbill", "actions": [{"set": "asstact", "value": 501}, {"set": "isincludetax", "value": true},
              {"addRow": "entry"}, {"set": "e_quantity", "value": 2, "row": 0}, {"set": "e_taxrate", "value": 13, "row": 0},
              {"set": "e_taxunitprice", "value": 113, "row": 0}, {"set": "e_discountmode", "value": "PERCENT", "row": 0},
              {"set": "e_discountrate", "value": 10, "row": 0}, {"rowClick": "entry", "row": 0}, {"operate": "copyentryrow"},
              {"click": "totaldiscount"}, {"closed": "ap_totaldiscount", "data": {"discountamount": 10}},
              {"set": "isexpensealloc", "value": true}, {"addRow": "allocationentry"},
              {"set": "a_allocationper", "value": 50, "row": 0}, {"operate": "save"}]}
            """).get(0)).getJSONArray("actions");
        // The save's stored bill carries both rows, the head sums and the allocation row.
        JSONObject stored = actions.getJSONObject(actions.size() - 1).getJSONObject("stored");
        // Two rows of 2 x 113 with tax at 10% off (203.4 each); the total discount of 10 then replaces it, 5 a row.
        JSONObject row = stored.getJSONArray("entry").getJSONObject(1);
        // Row 1 is the copy. 2 x 113 = 226 with tax, the total discount puts 5 on each row, giving
        // 221, and 221 / 1.13 = 195.575... rounds to 195.58.
        assertEquals("TOTAL 5 195.58 221", row.getString("e_discountmode") + " " + row.getBigDecimal("e_discountamount")
            + " " + row.getBigDecimal("e_amount") + " " + row.getBigDecimal("e_pricetaxtotal"));
        // The head sums both rows: 2 x 195.58 = 391.16 and 2 x 221 = 442.
        assertEquals("391.16 442", stored.getBigDecimal("amount") + " " + stored.getBigDecimal("pricetaxtotal"));
        // Half of the amount without tax allocated.
        JSONObject allocation = stored.getJSONArray("allocationentry").getJSONObject(0);
        // 50% of 391.16 is 195.58, and the local amount equals it because the bill's currency is
        // never changed from its default.
        assertEquals("50 195.58 195.58", allocation.getBigDecimal("a_allocationper").stripTrailingZeros().toPlainString() + " "
            + allocation.getBigDecimal("a_allocationamt") + " " + allocation.getBigDecimal("a_localamt"));
    }

    /**
     * Bill type 31 is the standard purchase type; the core bill number is clicked after its type
     * is set, and material F7 is opened last.
     */
    @Test
    void aStandardPurchaseBillOffersOnlyStockMaterialsAndItsCoreBillNumberOpensTheCoreBillList() {
        JSONObject step = json(run(true, false, """
            {"screen": "ap_busbill", "actions": [{"set": "billtype", "value": 31}, {"addRow": "entry"},
              {"set": "e_corebilltype", "value": "pm_purorderbill", "row": 0}, {"click": "e_corebillno", "row": 0},
              {"f7": "e_material", "row": 0}]}
            """).get(0));
        // Action index 4 is the F7, which offers material 71 (type 1) and not 72 (type 9).
        assertEquals("[71]", step.getJSONArray("actions").getJSONObject(4).getJSONArray("offered").toJSONString());
        JSONObject list = step.getJSONObject("result").getJSONArray("forms").getJSONObject(0);
        // The core bill list opens for the row's core bill type, with coreBill as its close
        // callback key.
        assertEquals("pm_purorderbill coreBill", list.getString("billFormId") + " " + list.getString("closeCallBack"));
    }

    /**
     * The isPeriod parameter opens an opening bill while the org's init is already finished.
     */
    @Test
    void periodBillOfAnOrgThatFinishedItsInitIsDatedBeforeTheStartButCannotBeSaved() {
        JSONObject view = json(run(true, false, """
            {"screen": "ap_busbill", "params": {"isPeriod": true}, "actions": []}
            """).get(0)).getJSONObject("result");
        // The default date is the day before the init's start; startsWith is used because the
        // value carries a time part.
        assertTrue(view.getJSONObject("data").getString("bizdate").startsWith("2025-12-31"));
        // contains is used because the view may hold other requests, and the message names the
        // org.
        assertTrue(view.getJSONArray("requests").contains("error: 组织：Head office已经初始化完成，不能新增期初单据！"),
            view.getJSONArray("requests").toJSONString());
        // With that error, both save and submit are hidden.
        assertFalse(view.getJSONObject("visible").getBooleanValue("bar_save"));
        assertFalse(view.getJSONObject("visible").getBooleanValue("bar_submit"));
    }

    @Test
    void revaluationOfAnAuditedBillOpensTheInboundBillPushedAsARevaluationBill() {
        // Arrival reversal is on and the bill is not yet revalued, so revaluation is allowed here.
        JSONObject step = json(run(true, false, """
            {"screen": "ap_busbill", "id": 901, "actions": [{"operate": "reval"}]}
            """).get(0));
        JSONObject view = step.getJSONObject("result");
        // An audited bill: only unaudit, push and write-off stay open.
        assertFalse(view.getJSONObject("visible").getBooleanValue("bar_submit"));
        assertTrue(view.getJSONObject("visible").getBooleanValue("bar_unaudit"));
        assertFalse(view.getJSONObject("enabled").getBooleanValue("bar_audit"));
        // The first shown form is a new business payable made from the linked inbound bill.
        JSONObject shown = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ap_busbill", shown.getString("formId"));
        JSONObject bill = shown.getJSONObject("data");
        // The new bill is marked as a revaluation, points at inbound row 811, and takes its full
        // unverified quantity of 10.
        assertTrue(bill.getBooleanValue("isrevaluation"));
        JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
        assertEquals(811L, row.getLongValue("e_sourcebillentryid"));
        assertEquals(0, row.getBigDecimal("e_unwoffqty").compareTo(java.math.BigDecimal.TEN));
    }

    @Test
    void theWriteOffButtonWritesTheAuditedBillOffOnce() {
        // The button carries both a click and an operation, and the check is that neither is
        // requested twice.
        JSONObject view = json(run(true, false, """
            {"screen": "ap_busbill", "id": 901, "actions": [{"click": "bar_woff", "operate": "woff"}]}
            """).get(0)).getJSONObject("result");
        // The button's operation, then the self write-off of what it left open: each once.
        assertEquals("[\"operation: woff\",\"operation: pushwoff\"]", view.getJSONArray("requests").toJSONString());
    }

    /**
     * The same reval action is run on two data sets, one with the bill marked revalued and one
     * with arrival reversal off.
     */
    @Test
    void revaluationIsRefusedForARevaluedBillAndWithoutArrivalReversal() {
        String steps = """
            {"screen": "ap_busbill", "id": 901, "actions": [{"operate": "reval"}]}
            """;
        // The refusal is reported as the action's error, not among the view's requests.
        JSONObject revalued = json(run(true, true, steps).get(0)).getJSONArray("actions").getJSONObject(0);
        assertEquals("请选择未完全冲回且非冲销业务的未重估、非冲回单的暂估应付单进行重估。", revalued.getString("error"));
        // Only the message's beginning is compared, since the rest of it is not pinned here.
        JSONObject noReversal = json(run(false, false, steps).get(0)).getJSONArray("actions").getJSONObject(0);
        assertTrue(noReversal.getString("error").startsWith("暂估冲回方式不为单到冲回"), noReversal.toJSONString());
    }

    /**
     * A stored opening bill dated before the init's start is opened in view status, copied, and
     * the copy's screen is read.
     */
    @Test
    void aCopyOfAnOpeningBillOfAnOrgThatFinishedItsInitCannotBeSaved() {
        // The replace inserts isPeriod and bizdate in front of hadrevaluation, whose key occurs
        // once in DATA, and the trailing text adds the steps and the closing brace.
        JSONArray actions = json(Runner.run("{" + DATA.formatted(true, false).replace("\"hadrevaluation\"",
            "\"isPeriod\": true, \"bizdate\": \"2025-12-01\", \"hadrevaluation\"") + """
            "steps": [{"screen": "ap_busbill", "id": 901, "status": "VIEW", "actions": [{"operate": "copy"}, {"open": "ap_busbill", "actions": []}]}]}
            """).get(0)).getJSONArray("actions");
        // Action 1 is the open of the copy, and its result carries the new screen's view.
        JSONObject copy = actions.getJSONObject(1).getJSONObject("result").getJSONObject("view");
        assertTrue(copy.getJSONArray("requests").contains("error: 组织:Head office已经初始化完成，不能复制期初单据！"), copy.toJSONString());
        // As with a new opening bill, the error hides save.
        assertFalse(copy.getJSONObject("visible").getBooleanValue("bar_save"));
    }
}
