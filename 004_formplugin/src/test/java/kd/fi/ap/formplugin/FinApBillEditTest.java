/*
 * Runs the finance payable screen, its list and the forms it opens through the host Runner with
 * JSON scenarios, then checks the data, control states, opened forms and messages they report.
 * DATA and AUDITED hold the shared records. DATA is a fragment without braces that each test wraps
 * as "{" + DATA + steps, while AUDITED already opens the object and each test appends its steps
 * and the closing brace. Each scenario step yields one map in the results list, and each screen
 * action yields one entry in that step's actions list, so every lookup by index depends on the
 * order in which steps and actions are written. The amounts helper normalises numbers so stored
 * decimals compare as plain text.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The finance AP bill's screen (form.ap_finapbill with all its plug-ins) as a user works it. */
class FinApBillEditTest {

    /**
     * Shared records for the screen tests: one currency, an org with its init, a supplier, two
     * bill types, two purchaser groups and three stored payables (501 from a purchase inbound
     * bill, 502 an opening bill, 503 with no entries), plus an invoice and two payments for the
     * tabs. It ends with a comma after the invoices list, so a test can append its steps array and
     * close the object.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2, "priceprecision": 4}],
          "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true, "fispurchase": true},
                      {"id": 200, "number": "200", "name": "Branch"}],
          "bd_exratetable": [{"id": 7, "number": "ER", "name": "Rates"}],
          "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01",
                       "standardcurrency": {"$ref": "bd_currency", "id": 1}, "exratetable": {"$ref": "bd_exratetable", "id": 7}}],
          "bd_supplier": [{"id": 10, "number": "S01", "name": "Supplier one"}],
          "bd_settlementtype": [{"id": 5, "number": "JSFS", "name": "Cash", "isdefault": true}],
          "bos_billtype": [{"id": 51, "number": "PUR", "name": "Purchase payable"}, {"id": 52, "number": "BOR", "name": "Prepayment"}],
          "bd_operatorgroup": [{"id": 41, "number": "CG01", "enable": "1", "operatorgrouptype": "CGZ", "ctrlstrategy": "5"},
                               {"id": 42, "number": "CG02", "enable": "1", "operatorgrouptype": "CGZ", "ctrlstrategy": "7", "createorg": 200}],
          "bd_operator": [{"id": 61, "number": "P01", "opergrptype": "CGZ", "opergrpnumber": "CG01", "operatorgrpid": 41},
                          {"id": 62, "number": "P02", "opergrptype": "CGZ", "opergrpnumber": "CG02", "operatorgrpid": 42}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": false}],
          "ap_finapbill": [
            {"id": 501, "billno": "AP-501", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "billtypeid": {"$ref": "bos_billtype", "id": 51},
             "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 10}, "currency": {"$ref": "bd_currency", "id": 1},
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "bizdate": "2026-03-01", "sourcebilltype": "im_purinbill", "isincludetax": true,
             "exchangerate": 1, "pricetaxtotal": 1130, "unsettleamount": 1130,
             "detailentry": [{"id": 5011, "quantity": 10, "price": 100, "pricetax": 113, "taxrate": 13, "e_pricetaxtotal": 1130}],
             "planentity": [{"id": 5012, "planpricetax": 1130}],
             "inventry": [{"id": 5013, "invid": 601, "i_billno": "INV-601"}], "preentry": [{"id": 5015, "y_billtype": "cas_paybill", "y_billid": 701}]},
            {"id": 502, "billno": "AP-502", "billstatus": "A", "isperiod": true, "org": {"$ref": "bos_org", "id": 100},
             "billtypeid": {"$ref": "bos_billtype", "id": 52}, "currency": {"$ref": "bd_currency", "id": 1},
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "bizdate": "2025-12-01", "pricetaxtotal": 500, "uninvoicedamt": 500,
             "detailentry": [{"id": 5021, "quantity": 1, "price": 500, "e_pricetaxtotal": 500}], "planentity": [{"id": 5022, "planpricetax": 500}]},
            {"id": 503, "billno": "AP-503", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}}],
          "ap_invoice": [{"id": 601, "billno": "INV-601", "billstatus": "C", "invoicestatus": "0", "serialno": "SN-601", "org": {"$ref": "bos_org", "id": 100}}],
          "er_bd_kdinvoicecloudcfg": [{"org": {"$ref": "bos_org", "id": 100}, "taxregnum": "TAX100", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
          "cas_paybill": [{"id": 701, "billno": "PAY-701", "org": {"$ref": "bos_org", "id": 100}, "currency": {"$ref": "bd_currency", "id": 1},
             "entry": [{"id": 7011, "settleorg": {"$ref": "bos_org", "id": 100}, "e_payableamt": 300, "e_actamt": 300, "e_unsettledamt": 200},
                       {"id": 7012, "settleorg": {"$ref": "bos_org", "id": 200}, "e_payableamt": 80, "e_actamt": 80, "e_unsettledamt": 80}]},
            {"id": 702, "billno": "PAY-702", "org": {"$ref": "bos_org", "id": 100}, "currency": {"$ref": "bd_currency", "id": 1},
             "entry": [{"id": 7021, "settleorg": {"$ref": "bos_org", "id": 100}, "e_payableamt": 90, "e_actamt": 90, "e_unsettledamt": 90}]}]
        },
        "invoices": [{"serialNo": "SN-601", "buyerTaxNo": "TAX100", "invoiceStatus": "3"}],
        """;

    /**
     * Three screens run in turn: the first builds and submits a bill with an extra row that is
     * added and then deleted, the second sets only a supplier and submits, and the third saves a
     * bill that has no tax rate.
     */
    @Test
    void newBillFillsDefaultsComputesAmountsAndSubmits() {
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "actions": [
              {"set": "billtypeid", "value": 51}, {"set": "asstacttype", "value": "bd_supplier"}, {"set": "asstact", "value": 10},
              {"set": "quantity", "value": 10, "row": 0}, {"set": "price", "value": 100, "row": 0}, {"set": "taxrate", "value": 13, "row": 0},
              {"addRow": "detailentry"}, {"set": "quantity", "value": 1, "row": 1}, {"set": "price", "value": 50, "row": 1},
              {"deleteRow": "detailentry", "row": 1}, {"operate": "submit"}]},
              {"screen": "ap_finapbill", "actions": [{"set": "asstact", "value": 10}, {"operate": "submit"}]},
              {"screen": "ap_finapbill", "actions": [{"set": "billtypeid", "value": 51}, {"set": "asstact", "value": 10},
                {"set": "quantity", "value": 10, "row": 0}, {"set": "price", "value": 100, "row": 0}, {"operate": "save"}]}]}
            """);
        // The first step's result is the screen after its last action, so its data shows the bill
        // as submit left it.
        Map<?, ?> bill = (Map<?, ?>) ((Map<?, ?>) results.get(0).get("result")).get("data");
        // Defaults from the org's init and the default settlement type.
        assertEquals("1 1 7 5 100 manual", bill.get("currency") + " " + bill.get("basecurrency") + " " + bill.get("exratetable") + " "
            + bill.get("settlementtype") + " " + bill.get("payorg") + " " + bill.get("billsrctype"));
        // 10 x 100 at 13%: amounts of the row, the header and the plan row follow; the deleted row counts no more.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("detailentry")).get(0);
        Map<?, ?> plan = (Map<?, ?>) ((List<?>) bill.get("planentity")).get(0);
        // Row 0 at 10 x 100 and 13% gives a price with tax of 100 x 1.13 = 113, an amount of 1000,
        // tax of 130 and a total of 1130; the header and the single plan row carry the same 1130,
        // and a list size of 1 shows the deleted second row with its 50 is gone.
        assertEquals("113 1000 130 1130 1000 130 1130 1130 1", amounts(row.get("pricetax"), row.get("e_amount"), row.get("e_tax"),
            row.get("e_pricetaxtotal"), bill.get("amount"), bill.get("tax"), bill.get("pricetaxtotal"), plan.get("planpricetax"))
            + " " + ((List<?>) bill.get("detailentry")).size());
        // Submitted from the screen: stored as submitted.
        assertEquals("B 1130", bill.get("billstatus") + " " + amounts(bill.get("pricetaxtotal")));
        // A bill without a bill type is refused and nothing more is stored.
        Map<?, ?> refused = (Map<?, ?>) ((Map<?, ?>) ((List<?>) results.get(1).get("actions")).get(1)).get("result");
        // Action index 1 is the submit; the refusal carries primary key 0 because the bill was
        // never stored, together with the bill type message.
        assertEquals("[{pk=0, message=单据类型不能为空！}]", String.valueOf(refused.get("errors")));
        // Saved as typed: the local amount is the row's.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) ((List<?>) results.get(2).get("actions")).get(4)).get("stored");
        // Action index 4 is the save; with no tax rate set, the amount and the local amount both
        // come out as 10 x 100 = 1000.
        assertEquals("1000 1000", amounts(saved.get("amount"), saved.get("amountbase")));
    }

    @Test
    void thePurchaseOrgLimitsThePurchaserWhoseGroupBecomesTheDepartment() {
        // Purchaser 61 is picked three times: under the default purchase org, with the purchase
        // org cleared, and with org 100 set again, before the bill is saved.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "actions": [{"set": "billtypeid", "value": 51}, {"set": "asstact", "value": 10},
              {"f7": "purchaser", "value": 61}, {"set": "purorg", "value": null}, {"f7": "purchaser", "value": 61},
              {"set": "purorg", "value": 100}, {"f7": "purchaser", "value": 61}, {"operate": "save"}]}]}
            """);
        // The purchasing billing org is the default purchase org; only its groups and the shared ones are offered.
        List<?> actions = (List<?>) results.get(0).get("actions");
        // Action 2 is the first pick, which offers only 61 and leaves out 62, whose group CG02 has
        // create org 200; action 4 is the pick made with no purchase org, and it is cancelled.
        assertEquals("[61] true", ((Map<?, ?>) actions.get(2)).get("offered") + " " + ((Map<?, ?>) actions.get(4)).get("cancelled"));
        // A new purchase org clears the purchaser; the purchaser picked again brings his group as the department.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) actions.get(7)).get("stored");
        // Action 7 is the save: purchaser 61 is stored under purchase org 100 with his group 41 as
        // the department.
        assertEquals("100 61 41", stored.get("purorg") + " " + stored.get("purchaser") + " " + stored.get("purdept"));
    }

    @Test
    void copiedAndSplitRowsCountInTheBillsAmounts() {
        // Row 0 is priced at 1130 and copied with the default selection; a copy of the two
        // selected rows is then tried; finally row 1 is split and the new row 2 is set to quantity
        // 4.
        Map<?, ?> screen = (Map<?, ?>) Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "actions": [
              {"set": "quantity", "value": 10, "row": 0}, {"set": "price", "value": 100, "row": 0}, {"set": "taxrate", "value": 13, "row": 0},
              {"operate": "copyentryrow", "entry": "detailentry"},
              {"rowClick": "detailentry", "rows": [0, 1]}, {"operate": "copyentryrow", "entry": "detailentry"},
              {"rowClick": "detailentry", "row": 1}, {"operate": "splitrow", "entry": "detailentry"}, {"set": "quantity", "value": 4, "row": 2}]}]}
            """).get(0).get("result");
        Map<?, ?> bill = (Map<?, ?>) screen.get("data");
        // Copies of the selected row (one row at a time), their amounts added to the bill's; the split row takes its own quantity.
        assertEquals("[10 1130, 10 1130, 4 452] 2712", ((List<?>) bill.get("detailentry")).stream().map(row -> amounts(
            ((Map<?, ?>) row).get("quantity"), ((Map<?, ?>) row).get("e_pricetaxtotal"))).toList() + " " + amounts(bill.get("pricetaxtotal")));
        // The two-row copy is refused with a tip and copies nothing, which is why only three rows
        // exist; the total is 1130 + 1130 + 452 = 2712, where 4 x 113 = 452.
        assertEquals(true, String.valueOf(screen.get("requests")).contains("tip: 请选择单行分录复制。"));
    }

    @Test
    void storedBillsLockFieldsAsTheirSourceAndKindSay() {
        // Opens stored bills 501, 502 and 503, then a new bill with the isPeriod parameter that is
        // filled and saved; results 0 to 3 follow that order.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "id": 501, "actions": [{"set": "quantity", "value": 20, "row": 0}]},
              {"screen": "ap_finapbill", "id": 502, "actions": [{"set": "quantity", "value": 2, "row": 0}]},
              {"screen": "ap_finapbill", "id": 503},
              {"screen": "ap_finapbill", "params": {"isPeriod": true}, "actions": [{"set": "billtypeid", "value": 51},
                {"set": "asstact", "value": 10}, {"set": "quantity", "value": 1, "row": 0}, {"set": "price", "value": 9, "row": 0}, {"operate": "save"}]}]}
            """);
        // From a purchase inbound bill: carried-over fields locked, a tax-inclusive bill edits only its tax-inclusive price.
        Map<?, ?> enabled = (Map<?, ?>) ((Map<?, ?>) results.get(0).get("result")).get("enabled");
        // Row controls are keyed as field[row]. Bill 501 comes from im_purinbill and is
        // tax-inclusive, so its price is locked while pricetax stays editable, and new rows cannot
        // be added.
        assertEquals("false false false false true false", enabled.get("billtypeid") + " " + enabled.get("asstact") + " "
            + enabled.get("currency") + " " + enabled.get("price[0]") + " " + enabled.get("pricetax[0]") + " " + enabled.get("newentry"));
        // An opening bill (isperiod) dates before the init start; a prepayment bill without a source shows the expense item, not the material.
        Map<?, ?> period = (Map<?, ?>) results.get(1).get("result");
        // Bill 502 is an opening bill, so the latest business date the control allows is the day
        // before the init's start date.
        assertEquals("2025-12-31 00:00:00", ((Map<?, ?>) ((Map<?, ?>) period.get("controls")).get("bizdate")).get("maxDate"));
        Map<?, ?> visible = (Map<?, ?>) period.get("visible");
        // Bill 502 has bill type 52 and no source bill type, so the material column is hidden and
        // the expense item column is shown.
        assertEquals("false true", visible.get("material") + " " + visible.get("expenseitem"));
        // A new opening bill takes the init's currency and rate table and is dated and due the day before the start.
        Map<?, ?> opening = (Map<?, ?>) ((Map<?, ?>) ((List<?>) results.get(3).get("actions")).get(4)).get("stored");
        // The save is action index 4 of step 3. The new opening bill takes currency 1 and rate
        // table 7 from the init and pay org 100, and both of its dates fall on the day before the
        // init starts.
        assertEquals("true 1 7 100 2025-12-31 00:00:00 2025-12-31 00:00:00", opening.get("isperiod") + " " + opening.get("currency") + " "
            + opening.get("exratetable") + " " + opening.get("payorg") + " " + opening.get("bizdate") + " " + opening.get("duedate"));
        // Head amounts are decimals, whether a stored bill lacks them or holds whole numbers: a new quantity is taken.
        assertEquals("true true", ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(0)).get("accepted") + " "
            + ((Map<?, ?>) ((List<?>) results.get(1).get("actions")).get(0)).get("accepted"));
        // A bill without entry rows opens: a boolean field of a row it lacks reads false.
        assertEquals(null, results.get(2).get("error"));
    }

    @Test
    void prepaymentAndInvoiceTabsOfAStoredBill() {
        // On bill 501 the actions are: a negative settle amount on its prepayment row, the invoice
        // number link, the status sync button, a negative discount rate, and a new prepayment row
        // of type cas_paybill whose picker returns payment 702. A final read returns the stored
        // invoices.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "id": 501, "actions": [
              {"set": "y_settleamt", "value": -50, "row": 0, "entry": "preentry"},
              {"click": "i_billno", "row": 0}, {"click": "i_sysinvstatus", "toolbar": "advcontoolbarap4"},
              {"set": "discountrate", "value": -5, "row": 0}, {"addRow": "preentry"}, {"set": "y_billtype", "value": "cas_paybill", "row": 1},
              {"rowClick": "preentry", "row": 1}, {"click": "y_billno", "row": 1}, {"closed": "recOrPayBill", "data": [702]}]},
              {"stored": "ap_invoice"}]}
            """);
        // This step's forms and requests gather every form opened and every message sent across
        // all of its actions.
        Map<?, ?> screen = (Map<?, ?>) results.get(0).get("result");
        // The prepayment row shows this org's share of the payment; a settle amount against its direction is refused.
        Map<?, ?> pre = (Map<?, ?>) ((List<?>) ((Map<?, ?>) screen.get("data")).get("preentry")).get(0);
        // Of PAY-701's two entries, only 7011 is at org 100, so the row shows 300, 300 and 200
        // without counting entry 7012 at org 200; action 0, the -50, is not accepted.
        assertEquals("PAY-701 300 300 200 false", pre.get("y_billno") + " " + amounts(pre.get("y_amount"), pre.get("y_actamt"), pre.get("y_unsettleamt")) + " "
            + ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(0)).get("accepted"));
        // A prepayment row of a bill type chosen picks its payment: the picker leaves out the one taken, the row settles its unsettled amount.
        Map<?, ?> picked = (Map<?, ?>) ((List<?>) ((Map<?, ?>) screen.get("data")).get("preentry")).get(1);
        // Payment 702's single entry has 90 unsettled, which becomes the settle amount; the
        // picker's filter excludes 701, which row 0 already holds.
        assertEquals("PAY-702 90 true", picked.get("y_billno") + " " + amounts(picked.get("y_settleamt")) + " "
            + String.valueOf(screen.get("forms")).contains("(id not in [701])"));
        // The invoice number opens the invoice; the status sync takes the invoice cloud's status.
        assertEquals("[{formId=ap_invoice, pkId=601, status=VIEW}, {formId=bos_listf7, pkId=null, status=ADDNEW}]", String.valueOf(((List<?>) screen.get("forms")).stream()
            .map(form -> "{formId=" + ((Map<?, ?>) form).get("formId") + ", pkId=" + ((Map<?, ?>) form).get("pkId") + ", status="
                + ((Map<?, ?>) form).get("status") + "}").toList()));
        String requests = String.valueOf(screen.get("requests"));
        // Requests is searched as one string for the direction refusal caused by the -50 and for
        // the success of the status sync. The split that follows uses limit -1 so trailing empty
        // pieces are kept, which makes the piece count less one equal to the number of times the
        // message occurs.
        assertEquals("true true", requests.contains("message: 输入的本次结算金额方向不能改变。") + " " + requests.contains("success: 同步成功。"));
        // A negative discount rate is refused with one message.
        assertEquals(1, requests.split("message: 录入的数字不能为负数", -1).length - 1);
        // The sync stored status 3 over the invoice's 0, taken from the invoices list entry whose
        // serial is SN-601 and whose buyer tax number is TAX100.
        assertEquals("3", ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("invoicestatus"));
    }

    @Test
    void aSupplierBringsTheInvoiceBusinessTypeStoredForItsCategoryAndItsPayeeSupplier() {
        // Replacing the opening of the bd_supplier array inserts invoice categories and business
        // types before the suppliers, and puts suppliers 11 and 12 in front of the existing
        // supplier 10; supplier 12 names 11 as its payee.
        List<Map<String, Object>> results = Runner.run("{" + DATA.replace("\"bd_supplier\": [", """
              "bd_invoicecategory": [{"id": 3, "number": "C3"}, {"id": 4, "number": "C4"}],
              "bd_invoicebiztype": [{"id": 801, "number": "SP801", "invoicecategory": {"$ref": "bd_invoicecategory", "id": 3}},
                                    {"id": 730000000000000002, "number": "SP00002_S"}],
              "bd_supplier": [{"id": 11, "number": "S11", "invoicecategory": {"$ref": "bd_invoicecategory", "id": 3},
                               "entry_bank": [{"id": 111, "bankaccount": "6222-11", "isdefault_bank": true}]},
                              {"id": 12, "number": "S12", "invoicecategory": {"$ref": "bd_invoicecategory", "id": 4},
                               "receivingsupplierid": {"$ref": "bd_supplier", "id": 11}},""") + """
            "steps": [{"screen": "ap_finapbill", "actions": [{"set": "asstacttype", "value": "bd_supplier"}, {"set": "asstact", "value": 11}]},
                      {"screen": "ap_finapbill", "actions": [{"set": "asstacttype", "value": "bd_supplier"}, {"set": "asstact", "value": 12}]}]}
            """);
        // The second supplier's category has no type stored, so the default type is taken; its payee
        // supplier comes with that supplier's account.
        Map<?, ?> second = (Map<?, ?>) ((Map<?, ?>) results.get(1).get("result")).get("data");
        // Supplier 11's category 3 has type 801 stored, so 801 is taken. Category 4 has none, so
        // supplier 12 gets 730000000000000002. Its payee 11 brings 11's default bank account,
        // 6222-11.
        assertEquals("801 730000000000000002 11 6222-11", invoiceBizType(results.get(0)) + " " + invoiceBizType(results.get(1))
            + " " + second.get("receivingsupplierid") + " " + second.get("payeebanknum"));
    }

    /**
     * Reads the invoice business type from a step's screen data; the step must have a result
     * holding data, or the chained get throws a NullPointerException.
     */
    private static Object invoiceBizType(Map<String, Object> step) {
        return ((Map<?, ?>) ((Map<?, ?>) step.get("result")).get("data")).get("invoicebiztype");
    }

    /** Audited payables to write off and adjust. */
    private static final String AUDITED = """
        {"user": 1, "org": 100,
         "data": {
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
          "bd_exratetable": [{"id": 7, "number": "ER", "name": "Rates"}],
          "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "exratetable": {"$ref": "bd_exratetable", "id": 7},
                       "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
          "bd_supplier": [{"id": 10, "number": "S01", "name": "Supplier one"}],
          "bos_billtype": [{"id": 53, "number": "ApFin_borr_BT_S", "name": "Adjustment"}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": 1}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-1", "billstatus": "C", "verifystatus": "10", "org": {"$ref": "bos_org", "id": 100},
             "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 10}, "currency": {"$ref": "bd_currency", "id": 1},
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1, "exratetable": {"$ref": "bd_exratetable", "id": 7},
             "bizdate": "2026-03-01", "duedate": "2026-04-01", "pricetaxtotal": 300, "unsettleamount": 300,
             "detailentry": [{"id": 11, "quantity": 2, "price": 100, "e_pricetaxtotal": 200, "unsettleamt": 200, "unlockamt": 200},
                             {"id": 13, "quantity": 1, "price": 100, "e_pricetaxtotal": 100, "unsettleamt": 100, "unlockamt": 100}],
             "planentity": [{"id": 12, "planpricetax": 300, "unplansettleamt": 300, "unplanlockamt": 300}]},
            {"id": 2, "billno": "AP-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 50,
             "unsettleamount": 20, "settleamount": 30, "detailentry": [{"id": 21, "e_pricetaxtotal": 50, "unsettleamt": 20, "settledamt": 30}],
             "planentity": [{"id": 22, "planpricetax": 50, "unplansettleamt": 20, "plansettledamt": 30}]}],
          "ap_paidbill": [{"id": 70, "billno": "PB-70", "entry": [{"id": 71, "e_unsettledamt": 0, "e_settledamt": 30}]}],
          "ap_settlerecord": [{"id": 80, "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-12-01", "billentity": "ap_finapbill",
            "mainbillid": 2, "mainbillentryid": 21, "mainsettleamt": 30,
            "entry": [{"id": 81, "e_billentity": "ap_paidbill", "billid": 70, "billentryid": 71, "settleamt": 30}]}]},
        """;

    @Test
    void writeOffShowsTheRedCopyWhoseSaveWritesTheBillOffOrSavesItAtOnce() {
        // Bill 1 is written off from its view screen, where the red copy opens and is saved, and
        // bill 2 is written off from the list in one operation; reads 2, 3 and 4 then return the
        // payables, the paid bills and the settle records.
        List<Map<String, Object>> results = Runner.run(AUDITED + """
             "steps": [
              {"screen": "ap_finapbill", "id": 1, "status": "VIEW", "actions": [{"click": "tblwriteoff"}, {"open": "ap_finapbill", "actions": [{"operate": "save"}]}]},
              {"list": "ap_finapbill", "actions": [{"select": [2]}, {"operate": "bg_writeoff"}]},
              {"stored": "ap_finapbill"}, {"stored": "ap_paidbill"}, {"stored": "ap_settlerecord"}]}
            """);
        // Builds one line per stored payable, in stored order: number, status, the two written-off
        // flags, source bill id, total, unsettled amount, the first row's total and unsettled
        // amount, and the first row's source entry id.
        StringBuilder bills = new StringBuilder();
        for (Object stored : (List<?>) results.get(2).get("result")) {
            Map<?, ?> bill = (Map<?, ?>) stored;
            Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("detailentry")).get(0);
            bills.append(bill.get("billno")).append(" ").append(bill.get("billstatus")).append(" ").append(bill.get("iswrittenoff"))
                .append(" ").append(bill.get("hadwrittenoff")).append(" ").append(bill.get("sourcebillid")).append(" ")
                .append(amounts(bill.get("pricetaxtotal"), bill.get("unsettleamount"), row.get("e_pricetaxtotal"), row.get("unsettleamt")))
                .append(" ").append(row.get("e_sourcebillentryid")).append("; ");
        }
        // Each bill is written off by its red copy, saved from the screen it was shown on (which offers no submit or audit) or at once, audited.
        assertEquals("AP-1 C null true null 300 0 200 0 null; AP-2 C null true null 50 0 50 0 null; "
            + "AP-1-W C true false 1 -300 0 -200 0 11; AP-2-W C true false 2 -50 0 -50 0 21; ", bills.toString());
        // Index 3 is AP-2-W, the last one stored, and its plan row is the negative of AP-2's 50.
        // After this, the paid bill's entry goes from 0 to 30 unsettled and the settle record list
        // comes back empty.
        Map<?, ?> red = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(3);
        assertEquals("-50", amounts(((Map<?, ?>) ((List<?>) red.get("planentity")).get(0)).get("planpricetax")));
        // AP-2's settlement with the paid bill is released: the paid bill's 30 is open again, the record gone.
        assertEquals("30 []", amounts(((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) results.get(3).get("result")).get(0)).get("entry")).get(0))
            .get("e_unsettledamt")) + " " + results.get(4).get("result"));
    }

    @Test
    void aCopyWithItsBlankPrepaymentRowSaves() {
        // Copies audited bill 1 from its view screen and saves the copy in the form that opens.
        List<Map<String, Object>> results = Runner.run(AUDITED + """
             "steps": [{"screen": "ap_finapbill", "id": 1, "status": "VIEW", "actions": [{"operate": "copy"},
               {"open": "ap_finapbill", "actions": [{"operate": "save"}]}]}]}
            """);
        // Action 1 is the open, and its first inner action is the save.
        Map<?, ?> open = (Map<?, ?>) ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(1)).get("result");
        // The save's entry holds exactly operate, result and stored, so no other key was reported
        // and the copy with its blank prepayment row was stored.
        assertEquals("[operate, result, stored]", ((Map<?, ?>) ((List<?>) open.get("actions")).get(0)).keySet().toString());
    }

    @Test
    void totalAdjustmentOpensTheAdjustmentPayableOfTheAmountsLinkedToTheBill() {
        // Clicks buckle on audited bill 1, returns -100 and -13 from the total-adjust dialog, then
        // saves and submits the adjustment payable it opens; a last read returns all stored
        // payables.
        List<Map<String, Object>> results = Runner.run(AUDITED + """
             "steps": [{"screen": "ap_finapbill", "id": 1, "status": "VIEW", "actions": [{"click": "buckle"},
               {"closed": "ap_totaladjust", "data": {"resultMap": {"adjusttotalamt": -100, "adjusttotaltaxamt": -13, "adjusttype": "buckle"}}},
               {"open": "ap_finapbill", "actions": [{"operate": "save"}, {"operate": "submit"}]}]}, {"stored": "ap_finapbill"}]}
            """);
        // Index 2 is the new adjustment payable, stored after the two audited bills.
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(2);
        StringBuilder rows = new StringBuilder();
        // Each row is printed as amount, tax and total, followed by the id of the source row it
        // links to. Bill 1's rows carry 200 and 100 of 300, so -100 splits into 2/3 and 1/3 as
        // -66.67 and -33.33, and -13 splits into -8.67 and -4.33; the totals -75.34 and -37.66 add
        // up to -113.
        for (Object row : (List<?>) bill.get("detailentry")) {
            Map<?, ?> detail = (Map<?, ?>) row;
            rows.append(amounts(detail.get("e_amount"), detail.get("e_tax"), detail.get("e_pricetaxtotal"))).append(" ")
                .append(((Map<?, ?>) ((List<?>) detail.get("detailentry_lk")).get(0)).get("detailentry_lk_sid")).append("; ");
        }
        // Saved as made, it submits: its open, unverified, uninvoiced and local amounts are its amounts.
        assertEquals("53 buckle B 1 -113", bill.get("billtypeid") + " " + bill.get("adjusttype") + " " + bill.get("billstatus") + " "
            + bill.get("sourcebillid") + " " + amounts(bill.get("pricetaxtotal")));
        // The amounts are shared by the rows' amounts, linked to the bill's rows.
        assertEquals("-66.67 -8.67 -75.34 11; -33.33 -4.33 -37.66 13; ", rows.toString());
    }

    /**
     * Joins values with single spaces after turning each into a BigDecimal through its string form
     * and stripping trailing zeros, so 1130.00 and 1130 both print as 1130; toPlainString prints
     * 1000 rather than 1E+3. A null value reads as the string null, which BigDecimal rejects with
     * NumberFormatException.
     */
    private static String amounts(Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            // The separator is skipped while the builder is still empty, so the text has no
            // leading space.
            text.append(text.length() == 0 ? "" : " ").append(new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    @Test
    void deletingARowTakesItsLocalAdjustmentOffTheBill() {
        // Bill 504 has adjustments of 10 and 20 on its two rows and 30 on the head; row 1 is
        // deleted and the bill is saved.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_finapbill": [{"id": 504, "billno": "AP-504", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100},
                 "currency": {"$ref": "bd_currency", "id": 1}, "basecurrency": {"$ref": "bd_currency", "id": 1}, "bizdate": "2026-03-01",
                 "exchangerate": 1, "pricetaxtotal": 300, "adjustamount": 30, "adjustlocalamt": 30,
                 "detailentry": [{"id": 5041, "e_pricetaxtotal": 100, "e_adjustamount": 10, "e_adjustlocalamt": 10},
                                 {"id": 5042, "e_pricetaxtotal": 200, "e_adjustamount": 20, "e_adjustlocalamt": 20}]}]},
             "steps": [{"screen": "ap_finapbill", "id": 504, "actions": [{"deleteRow": "detailentry", "row": 1}, {"operate": "save"}]}]}
            """);
        // Action 1 is the save, and its stored bill shows 30 - 20 = 10 in both head fields.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(1)).get("stored");
        // The deleted row's 20 leaves the adjustment and its local amount alike; the kept row keeps its own.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) stored.get("detailentry")).get(0);
        assertEquals("10 10 10", amounts(stored.get("adjustamount"), stored.get("adjustlocalamt"), row.get("e_adjustlocalamt")));
    }

    @Test
    void aTotalDiscountOverAGiftRowLeavesLaterEditsRecalculating() {
        // Row 0 is set to 10 x 100 with no tax rate, row 1 is marked as a gift, a total discount
        // of 100 comes back from its dialog, and then row 0's quantity is changed to 5 before the
        // bill is saved.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [{"screen": "ap_finapbill", "actions": [
              {"set": "billtypeid", "value": 51}, {"set": "asstact", "value": 10},
              {"set": "quantity", "value": 10, "row": 0}, {"set": "price", "value": 100, "row": 0},
              {"addRow": "detailentry"}, {"set": "ispresent", "value": true, "row": 1},
              {"click": "totaldiscount"}, {"closed": "ap_totaldiscount", "data": {"discountamount": 100}},
              {"set": "quantity", "value": 5, "row": 0}, {"operate": "save"}]}]}
            """);
        List<?> actions = (List<?>) results.get(0).get("actions");
        // The last action is the save, however many actions come before it.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) actions.get(actions.size() - 1)).get("stored");
        // The discount of 100 goes to the one row that is not a gift; 5 x 100 then counts with it.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) stored.get("detailentry")).get(0);
        // 5 x 100 = 500 less the row's 100 discount gives 400, and the head total is also 400, so
        // the gift row adds nothing to it.
        assertEquals("100 400 400", amounts(row.get("discountamount"), row.get("e_pricetaxtotal"), stored.get("pricetaxtotal")));
    }
}
