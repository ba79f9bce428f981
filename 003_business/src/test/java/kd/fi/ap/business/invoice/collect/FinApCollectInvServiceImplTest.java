/*
 * Runs collection of a payable's invoices on submit and reads back what was stored. collect seeds
 * one payable, AP-1. Its first invoice row points at the given cloud serial number with a reserved
 * invoice id, and a second row is already linked to a collection bill. The steps call
 * collectInvoice with operate key submit, then read stored collection bills and payables, so
 * results indexes 0, 1 and 2 follow those steps. first takes the first stored record of a step.
 */
package kd.fi.ap.business.invoice.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.vo.CloudInvoiceResultVO;

class FinApCollectInvServiceImplTest {

    /** AP-1 carries a collected cloud invoice row (invoice id 555 reserved) and an already linked one. */
    private static List<Map<String, Object>> collect(String serialNo) {
        // serialNo goes into the first invoice row; passing one the seeded cloud lacks exercises
        // the failure path.
        return Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "bd_invoicetype": [{"id": 44, "number": "4", "name": "Special"}],
               "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
               "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 7}, "pricetaxtotal": 113,
                  "inventry": [{"invid": 555, "i_srctype": "1", "i_serialno": "%s"}, {"i_srctype": "3", "i_serialno": "SN-9", "i_billno": "OLD"}]}]
             },
             "invoices": [
               {"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "invoiceDate": "2026-11-20",
                "buyerTaxNo": "91BUYER", "salerName": "Steel Ltd", "invoiceAmount": 100, "totalTaxAmount": 13, "totalAmount": 113}],
             "steps": [
               {"factory": "ap_finapcollect", "method": "collectInvoice", "args": [{"operateKey": "submit"}, [{"$ref": "ap_finapbill", "id": 1}]]},
               {"stored": "ap_invoice"},
               {"stored": "ap_finapbill"}]}
            """.formatted(serialNo));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> first(Map<String, Object> step) {
        return ((List<Map<String, Object>>) step.get("result")).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void submittingAPayableTurnsItsCloudInvoiceRowsIntoAuditedCollectionBills() {
        List<Map<String, Object>> results = collect("SN-1");
        // The handled serial number is reported back as removed, after being turned into a
        // collection bill.
        assertEquals(List.of("SN-1"), ((CloudInvoiceResultVO) results.get(0).get("result")).getHasRemoveSerialNos());
        Map<String, Object> invoice = first(results.get(1));
        // The new collection bill reuses the row's invid 555 as its id. It takes the next number
        // from the INV code rule starting at serial 0 (INV000001), is saved audited (status C) and
        // carries supplier 7 from the payable.
        assertEquals(555L, invoice.get("id"));
        assertEquals("INV000001", invoice.get("billno"));
        assertEquals("C", invoice.get("billstatus"));
        assertEquals(7L, invoice.get("asstact"));
        assertEquals(true, invoice.get("isreffin"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) first(results.get(2)).get("inventry");
        assertEquals("INV000001", rows.get(0).get("i_billno"));
        assertEquals(44L, rows.get(0).get("i_invoicetypef7"));
        // compareTo is used because BigDecimal.equals also compares scale, so 113 and 113.00 would
        // differ. The usable amount is the invoice's total of 113.
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) rows.get(0).get("i_canuseamt")));
        // The second row, source type 3 and already linked to OLD, is left untouched.
        assertEquals("OLD", rows.get(1).get("i_billno"));
    }

    @Test
    void aRowWhoseInvoiceTheCloudDoesNotHaveStopsTheSubmit() {
        // Index 0 is the collectInvoice step. Its error text is what the test expects when the
        // cloud has no invoice for serial number SN-2.
        assertEquals("已存在相同发票号码、发票代码的收票单，提交失败。", collect("SN-2").get(0).get("error"));
    }
}
