/*
 * Drives the payable's and the invoice's invoice assignment operations, antiassign, invdiffadjust
 * and assignsave, by handing Runner.run a JSON scenario of seeded rows and steps. Afterwards it
 * reloads the bills and compares their amounts as text. Each scenario is "{" followed by org's
 * shared head and then a tail of the test's own entity arrays and steps. For this reason org
 * leaves the data object open and every tail must close it. amounts renders the chosen decimal
 * fields so that one assertEquals covers several values.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payable's and the invoice's invoice assignment operations, through executeOperate as the lists start them. */
class InvoiceAssignOperationsTest {

    /** The org adjusts payables to their invoices (ap_024 as given) within 5, and releases invoices of submitted payables. */
    private static String org(boolean adjust) {
        // The block ends inside "data" after the bos_appparameter array, with its trailing comma.
        // %s writes adjust as a bare JSON true or false for ap_024. The ap022_condition of 5 and
        // the ap_033 of false are the same in every test.
        return """
            "user": 1, "org": 100,
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
              "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": %s},
                {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap022_condition", "value": 5},
                {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_033", "value": false}],
            """.formatted(adjust);
    }

    /**
     * Renders each field as "name=value " in the order given.
     */
    private static String amounts(DynamicObject bill, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // stripTrailingZeros makes 113.00 print as 113. It also turns 100 into 1E+2, which
            // toPlainString prints back as "100".
            text.append(field).append('=').append(bill.getBigDecimal(field).stripTrailingZeros().toPlainString()).append(' ');
        }
        // trim drops the space left after the last field.
        return text.toString().trim();
    }

    @Test
    void releasingInvoicesGivesTheirAmountsBackOnBothSidesAndRollsTheAdjustmentBack() {
        // Payable 1 carries a row difference of 1 on tax and on price-tax total, and an invoice
        // row from INV-61 that uses 114. Payable 2 is named in INV-62's finentry and uses 50 of
        // it. The first step releases from the payable's side and the second from the invoice's
        // side.
        Runner.run("{" + org(true) + """
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "exchangerate": 1,
                  "amount": 100, "tax": 14, "pricetaxtotal": 114, "uninvoicedamt": 0,
                  "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 14, "e_pricetaxtotal": 114, "e_taxdiffamt": 1, "e_pricetaxdiffamt": 1, "e_invoicedamt": 114}],
                  "inventry": [{"invid": 61, "i_billno": "INV-61", "i_srctype": "3", "i_usedamt": 114, "i_amount": 100, "i_tax": 14, "i_pricetaxtotal": 114}]},
                {"id": 2, "billno": "AP-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 150, "uninvoicedamt": 100,
                  "inventry": [{"invid": 62, "i_billno": "INV-62", "i_srctype": "4", "i_usedamt": 50, "i_amount": 50, "i_pricetaxtotal": 50}]}],
              "ap_invoice": [{"id": 61, "billno": "INV-61", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "unrelatedamt": 0},
                {"id": 62, "billno": "INV-62", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "unrelatedamt": 0, "finentry": [{"finid": 2}]}]},
            "steps": [{"operate": "antiassign", "entity": "ap_finapbill", "ids": [1]}, {"operate": "antiassign", "entity": "ap_invoice", "ids": [62]}]}
            """);
        // Expected after release: tax 14 less e_taxdiffamt 1 gives 13, price-tax total 114 less
        // e_pricetaxdiffamt 1 gives 113, uninvoiced rises from 0 to 113, and the inventry rows are
        // all gone.
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("tax=13 pricetaxtotal=113 uninvoicedamt=113 rows=0", amounts(payable, "tax", "pricetaxtotal", "uninvoicedamt")
            + " rows=" + payable.getDynamicObjectCollection("inventry").size());
        // Payable 2 had 100 uninvoiced, and INV-62's 50 coming back gives 150.
        DynamicObject fromInvoice = BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill");
        assertEquals("uninvoicedamt=150 rows=0", amounts(fromInvoice, "uninvoicedamt") + " rows=" + fromInvoice.getDynamicObjectCollection("inventry").size());
        // Each invoice must get its used amount back as unrelatedamt, 114 for INV-61 and 50 for
        // INV-62. Its finentry must print as an empty collection.
        for (long invoiceId : new long[] {61L, 62L}) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "ap_invoice");
            assertEquals(invoiceId == 61L ? "unrelatedamt=114 []" : "unrelatedamt=50 []", amounts(invoice, "unrelatedamt") + " " + invoice.get("finentry"));
        }
    }

    @Test
    void theUserAdjustsAPayableToItsInvoicesWhereTheOrgDoesNotByItself() {
        // With ap_024 false, the bill's tax of 13 and total of 113 differ from its invoice row's
        // 14 and 114, and the invdiffadjust step is run on it explicitly.
        Runner.run("{" + org(false) + """
              "ap_finapbill": [{"id": 3, "billno": "AP-3", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "exchangerate": 1,
                  "amount": 100, "tax": 13, "pricetaxtotal": 113, "uninvoicedamt": 0,
                  "detailentry": [{"id": 31, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_invoicedamt": 113}],
                  "inventry": [{"invid": 63, "i_billno": "INV-63", "i_srctype": "3", "i_usedamt": 113, "i_amount": 100, "i_tax": 14, "i_pricetaxtotal": 114}]}],
              "ap_invoice": [{"id": 63, "billno": "INV-63", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "unrelatedamt": 1}]},
            "steps": [{"operate": "invdiffadjust", "entity": "ap_finapbill", "ids": [3]}]}
            """);
        // The bill takes the invoice's 14 and 114, and 114 less the 113 used leaves 1 uninvoiced.
        assertEquals("tax=14 pricetaxtotal=114 uninvoicedamt=1",
            amounts(BusinessDataServiceHelper.loadSingle(3L, "ap_finapbill"), "tax", "pricetaxtotal", "uninvoicedamt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void assignSavingAPayableStoresItsCollectedInvoiceAndUsesIt() {
        // The payable's inventry row names invoice id 555 and the cloud serial SN-1, which the
        // invoices array supplies. The code rule has prefix INV and serial 0. The second step
        // returns the stored ap_invoice rows.
        List<Map<String, Object>> results = Runner.run("{" + org(true) + """
              "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
              "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
              "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
              "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1},
                  "amount": 100, "tax": 13, "pricetaxtotal": 113, "uninvoicedamt": 113, "exchangerate": 1,
                  "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_uninvoicedamt": 113}],
                  "inventry": [{"invid": 555, "i_srctype": "1", "i_serialno": "SN-1"}]}]},
            "invoices": [{"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "invoiceDate": "2026-11-20",
                "buyerTaxNo": "91BUYER", "salerName": "Steel Ltd", "invoiceAmount": 100, "totalTaxAmount": 13, "totalAmount": 113}],
            "steps": [{"operate": "assignsave", "entity": "ap_finapbill", "ids": [1]}, {"stored": "ap_invoice"}]}
            """);
        // The stored step's result is a list of row maps, so the unchecked cast reads its first
        // row.
        Map<String, Object> invoice = ((List<Map<String, Object>>) results.get(1).get("result")).get(0);
        // The new invoice keeps the id 555 named by the payable's row, takes the first number of
        // the code rule, INV000001, and has status C and no unrelated amount left.
        assertEquals("555 INV000001 C 0", invoice.get("id") + " " + invoice.get("billno") + " " + invoice.get("billstatus") + " " + invoice.get("unrelatedamt"));
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        DynamicObject row = payable.getDynamicObjectCollection("inventry").get(0);
        // The payable's row gets the new bill number and uses the full 113, which leaves nothing
        // uninvoiced.
        assertEquals("uninvoicedamt=0 INV000001 i_usedamt=113", amounts(payable, "uninvoicedamt") + " " + row.getString("i_billno") + " " + amounts(row, "i_usedamt"));
    }
}
