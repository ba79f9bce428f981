/*
 * Drives the payable screen's invoice tab through the host Runner with JSON scenarios. Each
 * scenario lists stored records, one screen step of actions, and trailing "stored" steps that read
 * tables back after the screen step has run. One test removes an invoice row and checks that both
 * the payable and the invoice it pointed to get the row's amount back. The other collects an
 * invoice onto the screen and checks what submit stores for both bills. Results are read by step
 * index, so the order of steps in each scenario decides which index holds which table.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The payable's invoice rows on its screen (form.ap_finapbill: FinApBillEdit4Inv). */
class FinApBillEdit4InvTest {

    /**
     * Starts from a saved payable whose only invoice row uses all 114 of invoice 61, so the
     * payable's uninvoiced amount and the invoice's unrelated amount both begin at 0; its detail
     * row also carries tax and price-tax differences of 1.
     */
    @Test
    @SuppressWarnings("unchecked")
    void deletingAnInvoiceRowGivesItsAmountBackAndRollsTheAdjustmentBack() {
        // The screen step selects invoice row 0 and clicks delete; the two reads after it return
        // what ap_finapbill and ap_invoice hold afterwards, as results 1 and 2.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 301, "number": "S1", "name": "Supplier"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": true},
                 {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap022_condition", "value": 5}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100},
                   "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 301}, "currency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1,
                   "amount": 100, "tax": 14, "pricetaxtotal": 114, "uninvoicedamt": 0,
                   "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 14, "e_pricetaxtotal": 114, "e_taxdiffamt": 1, "e_pricetaxdiffamt": 1,
                                    "e_uninvoicedamt": 0, "e_invoicedamt": 114}],
                   "inventry": [{"id": 21, "invid": 61, "i_billno": "INV-61", "i_srctype": "1", "i_usedamt": 114, "i_amount": 100, "i_tax": 14, "i_pricetaxtotal": 114}]}],
               "ap_invoice": [{"id": 61, "billno": "INV-61", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "amount": 100, "tax": 14, "pricetaxtotal": 114, "unrelatedamt": 0,
                   "entry": [{"id": 611, "e_pricetaxtotal": 114, "e_unrelatedamt": 0, "e_relatedamt": 114}]}]},
             "steps": [
               {"screen": "ap_finapbill", "id": 1, "actions": [{"rowClick": "inventry", "row": 0}, {"click": "i_deleteentry"}]},
               {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}]}
            """);
        // The click is answered by two requests in this order: the delete operation on the invoice
        // rows, then a refresh of the screen.
        assertEquals("[operation: deleteinventry, operation: refresh]", String.valueOf(((Map<?, ?>) results.get(0).get("result")).get("requests")));
        // The payable loses the row, takes the 114 back and drops the 1 of tax it was adjusted by.
        Map<String, Object> payable = ((List<Map<String, Object>>) results.get(1).get("result")).get(0);
        // Tax 14 less the row's tax difference of 1 gives 13, and the total 114 less its price-tax
        // difference of 1 gives 113; the uninvoiced amount rises from 0 to that new total, and the
        // invoice row list is left empty.
        assertEquals("[] 113 113 13", payable.get("inventry") + " " + payable.get("uninvoicedamt") + " " + payable.get("pricetaxtotal")
            + " " + payable.get("tax"));
        Map<String, Object> invoice = ((List<Map<String, Object>>) results.get(2).get("result")).get(0);
        // Both the invoice head and its entry go from 0 unrelated back to the 114 the deleted row
        // had used.
        assertEquals("114 114", invoice.get("unrelatedamt") + " " + ((List<Map<?, ?>>) invoice.get("entry")).get(0).get("e_unrelatedamt"));
    }

    /**
     * Starts from a saved payable of 113 with nothing invoiced and no invoice stored yet; the
     * invoice exists only in the scenario's invoices list, which the collect action reads from.
     */
    @Test
    @SuppressWarnings("unchecked")
    void anInvoiceCollectedOnTheScreenIsStoredOnSubmitAndKeepsTheAmountItsRowUses() {
        // After collect is clicked, the select-invoice dialog is closed with serial number SN-1
        // and state 0, and then the bill is submitted; the dialog's callback key ends in the id
        // the collected invoice is later stored under.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "bd_invoicetype": [{"id": 44, "number": "4", "name": "Special"}],
               "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
               "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
               "bd_billtype": [{"id": 10, "number": "ApFin_pur_BT_S", "name": "Purchase payable"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "billtypeid": {"$ref": "bd_billtype", "id": 10},
                   "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1,
                   "bizdate": "2026-11-20", "amount": 100, "tax": 13, "pricetaxtotal": 113, "amountbase": 100, "taxlocamt": 13, "pricetaxtotalbase": 113,
                   "unsettleamount": 113, "unsettleamountbase": 113, "unverifyamount": 100, "uninvoicedamt": 113,
                   "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_amountbase": 100, "e_taxlocalamt": 13, "e_pricetaxtotalbase": 113,
                     "unsettleamt": 113, "unsettleamtbase": 113, "unlockamt": 113, "e_unverifyamount": 100, "e_uninvoicedamt": 113}],
                   "planentity": [{"id": 12, "planpricetax": 113, "planpricetaxloc": 113, "unplansettleamt": 113, "unplansettlelocamt": 113, "unplanlockamt": 113}]}]},
             "invoices": [{"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "invoiceDate": "2026-11-20",
                "buyerTaxNo": "91BUYER", "salerName": "Steel Ltd", "invoiceAmount": 100, "totalTaxAmount": 13, "totalAmount": 113}],
             "steps": [
               {"screen": "ap_finapbill", "id": 1, "actions": [{"click": "bar_collect"},
                 {"closed": "selectInvoice_100000005", "data": {"msg": "SN-1", "state": "0"}}, {"operate": "submit"}]},
               {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}]}
            """);
        // The row added on the screen keeps the 113 that the assignment on submit used, as the invoice has it.
        Map<String, Object> payable = ((List<Map<String, Object>>) results.get(1).get("result")).get(0);
        Map<?, ?> row = ((List<Map<?, ?>>) payable.get("inventry")).get(0);
        // Submit moves the bill to status B, and the whole 113 is assigned, taking the uninvoiced
        // amount from 113 to 0; the row points at invoice 100000005, the id named in the dialog's
        // callback key.
        assertEquals("B 0 100000005 113", payable.get("billstatus") + " " + payable.get("uninvoicedamt") + " " + row.get("invid") + " " + row.get("i_usedamt"));
        Map<String, Object> invoice = ((List<Map<String, Object>>) results.get(2).get("result")).get(0);
        // The invoice is stored under that same id, audited (C), with none of its amount left
        // unrelated, which matches the row using all 113.
        assertEquals("100000005 C 0", invoice.get("id") + " " + invoice.get("billstatus") + " " + invoice.get("unrelatedamt"));
    }
}
