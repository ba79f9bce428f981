/*
 * Checks PushFinApBillServiceImpl.push from a source bill to ap_finapbill. DATA and PUSH are text
 * templates filled with the source entity key, the plan-split scheme switch and the target field
 * overrides. They are joined into one scenario and run by the host runner. The head, detail, plan
 * and invoice rows of the pushed payable are compared by amount with compareTo, so differences of
 * scale never fail a test.
 */
package kd.fi.ap.mservice.api.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class PushFinApBillServiceImplTest {

    /**
     * Source bill 31 has row 311, 2 of steel at 100 with 13% tax and a base-unit rate of 1000, and
     * row 312, 1 of bolts at 50. The payment terms split 30 and 70, and cloud invoice SN-1 totals
     * 395.5.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office", "taxpayertype": "1"}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "bd_measureunits": [{"id": 61, "number": "kg", "name": "kg", "precision": 0}],
          "bd_paycondition": [{"id": 81, "number": "PC1", "name": "30/70", "entry": [{"ratio": 30, "days": 0}, {"ratio": 70, "days": 30}]}],
          "bd_invoicetype": [{"id": 44, "number": "4", "name": "Special"}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_035", "value": "true"}],
          "bos_coderule": [{"bizobject": "ap_finapbill", "prefix": "AP", "serial": 0}],
          "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
          "%s": [{"id": 31, "billno": "SRC-1", "org": {"$ref": "bos_org", "id": 100},
             "currency": {"$ref": "bd_currency", "id": 1}, "basecurrency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1,
             "quotation": "0", "bizdate": "2026-11-01", "paycond": {"$ref": "bd_paycondition", "id": 81},
             "entry": [{"id": 311, "material": "steel", "quantity": 2, "price": 100, "taxrate": 13,
                        "e_baseunit": {"$ref": "bd_measureunits", "id": 61}, "e_unitconvertrate": 1000},
                       {"id": 312, "material": "bolts", "quantity": 1, "price": 50, "taxrate": 13}]}],
          "arap_plansplitscheme": [{"billentity": "ap_finapbill", "enable": %s, "priority": 1,
             "dimentry": [{"detailfield": "material", "planfield": "p_material"}]}]
        },
        "invoices": [
          {"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "buyerTaxNo": "91BUYER",
           "invoiceAmount": 350, "taxAmount": 45.5, "totalAmount": 395.5, "canBeDeduction": "1",
           "items": [{"taxRate": 0.13, "detailAmount": 300}, {"taxRate": 0.13, "detailAmount": 50}]}
        ],
        """;

    /**
     * Row 311 carries the target overrides and two invoice rows, one from the cloud and one
     * manual, while row 312 is pushed plain.
     */
    private static final String PUSH = """
        "steps": [{"dispatch": "fi.ap.PushFinApBillServiceImpl", "method": "push",
          "args": ["%s", "entry",
            [{"sourBillId": 31, "sourEntryId": 311, "tarFieldValueMap": %s,
              "tarInvEntrys": [{"i_srctype": "invcloud", "i_serialno": "SN-1"}, {"i_srctype": "manual", "i_serialno": "SN-X"}]},
             {"sourBillId": 31, "sourEntryId": 312}], "rule1"]}]}
        """;

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pushed(String source, boolean scheme, String targetValues) {
        // The result of the step is a list of pushed bills, and the first one is returned.
        List<Map<String, Object>> results = Runner.run("{" + DATA.formatted(source, scheme) + PUSH.formatted(source, targetValues));
        assertNull(results.get(0).get("error"));
        return ((List<Map<String, Object>>) results.get(0).get("result")).get(0);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> bill, String entry) {
        return (List<Map<String, Object>>) bill.get(entry);
    }

    @Test
    void invoicePushMakesAFullyInvoicedPayableWithTermsAndTheCloudInvoice() {
        Map<String, Object> bill = pushed("ap_invoice", false, "{\"quantity\": 3}");
        assertEquals("AP000001", bill.get("billno"));
        // Row 311 at quantity 3 gives 3 x 100 x 1.13 = 339, and row 312 gives 50 x 1.13 = 56.5, so
        // the total is 395.5.
        assertAmount("395.5", bill.get("pricetaxtotal"));
        assertAmount("395.5", bill.get("unsettleamount"));
        Map<String, Object> first = rows(bill, "detailentry").get(0);
        assertAmount("339", first.get("e_pricetaxtotal"));
        assertAmount("339", first.get("e_invoicedamt"));
        assertAmount("0", first.get("e_uninvoicedamt"));
        // The base quantity is 3 x 1000 = 3000, using the conversion rate of the row.
        assertAmount("3000", first.get("e_baseunitqty"));
        List<Map<String, Object>> plans = rows(bill, "planentity");
        assertEquals(2, plans.size());
        // The terms split 395.5 into 30%, which is 118.65, and 70%, which is 276.85.
        assertAmount("118.65", plans.get(0).get("planpricetax"));
        assertAmount("276.85", plans.get(1).get("unplansettleamt"));
        List<Map<String, Object>> invoices = rows(bill, "inventry");
        // Only the cloud invoice row SN-1 remains, and the manual row is dropped.
        assertEquals(1, invoices.size());
        assertEquals("SP", invoices.get(0).get("i_invoicetype"));
        assertEquals(44L, invoices.get(0).get("i_invoicetypef7"));
        assertAmount("0.13", invoices.get(0).get("i_taxrate"));
        assertEquals(true, bill.get("istaxdeduction"));
    }

    @Test
    void otherSourcesStayUninvoicedAndASchemeSplitsThePlanByItsDimension() {
        // The source is a business payable with the scheme on and no overrides, so row 311 keeps a
        // quantity of 2.
        Map<String, Object> bill = pushed("ap_busbill", true, "{}");
        Map<String, Object> first = rows(bill, "detailentry").get(0);
        // 2 x 100 x 1.13 = 226 stays uninvoiced for this source.
        assertAmount("226", first.get("e_uninvoicedamt"));
        assertNull(first.get("e_baseunitqty"));
        List<Map<String, Object>> plans = rows(bill, "planentity");
        assertEquals(2, plans.size());
        // The scheme splits plans by material, so bolts gets a plan of its own equal to its row
        // total of 56.5.
        assertEquals("bolts", plans.get(1).get("p_material"));
        assertAmount("56.5", plans.get(1).get("planpricetax"));
    }

    @Test
    void theHeadUninvoicedAmountIsThePriceTaxTotalOfTheRowsStillUninvoiced() {
        // From ap_busbill, 226 + 56.5 = 282.5 stays uninvoiced, while the invoice source leaves
        // nothing uninvoiced.
        assertAmount("282.5", pushed("ap_busbill", false, "{}").get("uninvoicedamt"));
        assertAmount("0", pushed("ap_invoice", false, "{}").get("uninvoicedamt"));
    }
}
