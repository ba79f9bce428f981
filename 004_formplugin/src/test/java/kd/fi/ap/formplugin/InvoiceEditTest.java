/*
 * Drives the invoice edit screen through the host Runner and checks the data, controls and
 * requests it ends with. Each test joins the user and org header, DATA and its own steps into one
 * scenario. The Runner replays the actions in order and returns, for each step, the final view and
 * a list with one entry per action. Later actions depend on earlier ones: a row must exist before
 * its fields are set, and a child form's result sits at the index of the action that opened it.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The invoice screen (form.ap_invoice: InvoiceEdit) with its buyer and seller child forms. */
class InvoiceEditTest {

    /**
     * A JSON fragment, not a whole document: it ends with a comma after the data object so each
     * test can append its "steps" member and the closing brace. Org 100 holds the purchase and
     * payment roles and has a start record naming currency 1 and rate table 7. Material 7 points
     * at unit 3 and tax rate 41, which the row picks up.
     */
    private static final String DATA = """
        "data": {
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2, "priceprecision": 4}],
          "bd_exratetable": [{"id": 7, "number": "ER", "name": "Rates"}],
          "bos_org_pattern": [{"id": 1, "number": "P1", "patterntype": "1"}],
          "bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true, "fispurchase": true,
                       "orgpattern": {"$ref": "bos_org_pattern", "id": 1}, "uniformsocialcreditcode": "TIN100"}],
          "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01",
                       "standardcurrency": {"$ref": "bd_currency", "id": 1}, "exratetable": {"$ref": "bd_exratetable", "id": 7}}],
          "bd_supplier": [{"id": 5, "number": "S5", "name": "Acme", "tx_register_no": "TIN5", "bizpartner_phone": "555"}],
          "bd_measureunits": [{"id": 3, "number": "PCS"}],
          "bd_taxrate": [{"id": 41, "number": "V13", "taxrate": 13}],
          "bd_material": [{"id": 7, "number": "M7", "modelnum": "B-7", "baseunit": {"$ref": "bd_measureunits", "id": 3},
                           "taxrate": {"$ref": "bd_taxrate", "id": 41}}]},
        """;

    @Test
    void newInvoiceComputesAmountsAndTakesBuyerAndSellerFromTheChildForms() {
        // Action indexes matter below: 0 is addRow, 5 the quantity reset, 6 the changebuyer click,
        // 7 the buyer form, 8 the changeseller click and 9 the seller form.
        List<Map<String, Object>> results = Runner.run("{\"user\": 1, \"org\": 100, " + DATA + """
             "steps": [{"screen": "ap_invoice", "actions": [
               {"addRow": "entry"}, {"set": "material", "value": 7, "row": 0},
               {"set": "quantity", "value": 2, "row": 0}, {"set": "price", "value": 50, "row": 0},
               {"set": "taxrate", "value": 13, "row": 0},
               {"set": "quantity", "value": 0, "row": 0},
               {"click": "changebuyer"},
               {"open": "ap_chagebuyer", "actions": [{"click": "buyername"}, {"set": "buyertel", "value": "123"},
                                                     {"click": "btnok"}]},
               {"click": "changeseller"},
               {"open": "ap_addseller", "actions": [{"click": "selleracct"}, {"set": "asstact", "value": 5},
                                                    {"click": "btnok"}]}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // Defaults: the org's purchase and payment roles, the start setting's currency and rate table.
        assertEquals("100 100 1 7 A SP true", data.get("purorg") + " " + data.get("payorg") + " " + data.get("currency")
            + " " + data.get("exratetable") + " " + data.get("billstatus") + " " + data.get("invoicetype") + " "
            + data.get("istaxdeduction"));
        // The material brings its unit, model and tax rate; 2 x 50 at 13%; the zero quantity was refused and the old one kept.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) data.get("entry")).get(0);
        assertEquals("3 B-7 41", row.get("measureunit") + " " + row.get("spectype") + " " + row.get("taxrateid"));
        // Worked: 2 x 50 = 100 net, 13% of 100 = 13 tax, and 100 + 13 = 113 with tax. Had the zero
        // quantity been taken, all three would be 0.
        assertEquals("2 100 13 113", row.get("quantity") + " " + row.get("e_amount") + " " + row.get("e_tax") + " "
            + row.get("e_pricetaxtotal"));
        // The header totals equal those of the single row, and the amount not yet related starts
        // at the full 113.
        assertEquals("100 13 113 113", data.get("amount") + " " + data.get("tax") + " " + data.get("pricetaxtotal") + " "
            + data.get("unrelatedamt"));
        // The buyer form starts from the org as buyer, its name opens the org list of the allowed patterns.
        List<?> actions = (List<?>) results.get(0).get("actions");
        // Index 7 is the "open" of ap_chagebuyer; its view lists the forms that form opened.
        Map<?, ?> buyer = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) actions.get(7)).get("result")).get("view");
        Map<?, ?> list = (Map<?, ?>) ((List<?>) buyer.get("forms")).get(0);
        // The filter holds only pattern 1, the pattern of org 100 in DATA.
        assertEquals("bos_org [orgpattern in [1]]", list.get("billFormId") + " " + list.get("filters"));
        assertEquals("100 Head office TIN100 123", data.get("buyer") + " " + data.get("buyername") + " "
            + data.get("buyertin") + " " + data.get("buyertel"));
        // The seller form: an account before a seller is refused; the supplier fills the seller details.
        Map<?, ?> seller = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) actions.get(9)).get("result")).get("view");
        // The selleracct click comes before asstact is set, so the form answers with this tip
        // instead of opening an account list.
        assertEquals("tip: 请先选择销售方！", ((List<?>) seller.get("requests")).get(0));
        // Setting asstact to 5 brings supplier 5's name, tax number and phone into the invoice
        // once btnok closes the form.
        assertEquals("5 Acme TIN5 555", data.get("asstact") + " " + data.get("asstactname") + " " + data.get("sellertin")
            + " " + data.get("sellertel"));
    }

    @Test
    void rowEditsAfterTheIndirectRateWasClearedShowTheEmptyRateMessageWithoutFailing() {
        // Quotation "1" together with an exchange rate set to null leaves the rate empty. The two
        // row edits after it then recompute amounts that need that rate.
        List<Map<String, Object>> results = Runner.run("{\"user\": 1, \"org\": 100, " + DATA + """
             "steps": [{"screen": "ap_invoice", "actions": [
               {"addRow": "entry"}, {"set": "quantity", "value": 2, "row": 0}, {"set": "price", "value": 50, "row": 0},
               {"set": "quotation", "value": "1"}, {"set": "exchangerate", "value": null},
               {"set": "e_tax", "value": 10, "row": 0}, {"set": "quantity", "value": 3, "row": 0}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // Gathers the non-null "error" of every action; an empty list means no edit threw, even
        // with the rate missing.
        assertEquals("[]", ((List<?>) results.get(0).get("actions")).stream().map(a -> ((Map<?, ?>) a).get("error"))
            .filter(java.util.Objects::nonNull).toList().toString());
        // The assertion message prints all requests, so a failure shows what was sent instead.
        assertTrue(((List<?>) view.get("requests")).contains("message: 该结算币别汇率为空！"), String.valueOf(view.get("requests")));
    }

    @Test
    void otherInvoiceIsAFeeWithOpenPanelsAndRequiredTotal() {
        // The params go to the screen as it opens, and no actions follow, so everything checked is
        // set on opening.
        List<Map<String, Object>> results = Runner.run("{\"user\": 1, \"org\": 100, " + DATA + """
             "steps": [{"screen": "ap_invoice", "params": {"invoiceType": "OTHER"}, "actions": []}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // Opening alone yields one entry row, with the business type FEE.
        assertEquals("FEE OTHER 1", data.get("biztype") + " " + data.get("invoicetype") + " "
            + ((List<?>) data.get("entry")).size());
        // The amount panel is sent as metadata marked not collapsible, so it stays open.
        assertTrue(((List<?>) view.get("requests")).contains("metadata: fs_amountinfo {collapsible=false}"));
        Map<?, ?> controls = (Map<?, ?>) view.get("controls");
        // Both the total with tax and the expense field are made required.
        assertEquals("true true", ((Map<?, ?>) controls.get("pricetaxtotal")).get("mustInput") + " "
            + ((Map<?, ?>) controls.get("expense")).get("mustInput"));
    }
}
