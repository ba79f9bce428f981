/*
 * Exercises InvoiceCoordinationService.execute through the host runner on shared data. A
 * normal-status call must create an ap_invoice from the cloud invoice only for an org whose
 * parameter is switched on. A voided-status call must take that invoice off the payables of
 * related receivables and update the stored invoice. Each test wraps DATA in braces with its own
 * steps array and reads stored entities back through stored.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class InvoiceCoordinationServiceTest {

    /**
     * DATA is a JSON fragment without braces and with a trailing comma, so a steps array can
     * follow it. Only org 100 has ap_023 set, and receivable 502, the source of AP-2, has
     * relationpay false.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "bd_exratetable": [{"id": 5, "number": "ER01", "name": "Rates"}],
          "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                       "exratetable": {"$ref": "bd_exratetable", "id": 5}}],
          "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd", "tx_register_no": "91SELLER", "status": "C", "enable": true}],
          "bd_taxrate": [{"id": 13, "number": "V13", "name": "13%", "taxrate": 13}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_023", "value": "true"}],
          "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
          "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"},
                                      {"org": 200, "taxregnum": "91BRANCH", "firmname": "Branch", "clientid": "c2", "clientsecret": "s2"}],
          "ar_finarbill": [{"id": 501, "relationpay": true}, {"id": 502, "relationpay": false}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-1", "sourcebillid": 501, "relationpay": true,
             "inventry": [{"i_invoicecode": "C9", "i_invoiceno": "0009"}, {"i_invoicecode": "C9", "i_invoiceno": "0010"}]},
            {"id": 2, "billno": "AP-2", "sourcebillid": 502, "relationpay": true,
             "inventry": [{"i_invoicecode": "C9", "i_invoiceno": "0009"}]}],
          "ap_invoice": [{"id": 31, "billno": "OLD-1", "invoicecode": "C9", "invoiceno": "0009", "invoicestatus": "0", "isreffin": true}]
        },
        "invoices": [
          {"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "026", "invoiceDate": "2026-11-20",
           "buyerTaxNo": "91BUYER", "buyerName": "Head office", "salerTaxNo": "91SELLER", "salerName": "Steel Ltd",
           "invoiceAmount": 200, "totalTaxAmount": 26, "totalAmount": 226,
           "items": [{"seq": 1, "goodsName": "steel", "num": 2, "unitPrice": 100, "detailAmount": 200, "taxRate": 0.13, "taxAmount": 26}]}
        ],
        """;

    private static String call(String invoiceParam) {
        // invoiceparam is spliced in as raw JSON, so the argument must already be a valid JSON
        // object.
        return """
            {"service": "InvoiceCoordinationService", "method": "execute",
             "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "invoiceparam": %s}, null]}""".formatted(invoiceParam);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> stored(Map<String, Object> step) {
        return (List<Map<String, Object>>) step.get("result");
    }

    @Test
    void normalInvoiceIsReceivedFromTheCloudOnlyWhereTheOrgSwitchedItOn() {
        // There are four steps, and their results are indexed from 0 in this order: a call for org
        // 200, a read of ap_invoice, a call for org 100, and a second read of ap_invoice.
        List<Map<String, Object>> results = Runner.run("{" + DATA + "\"steps\": ["
            + call("{\"invoicestatus\": \"0\", \"orgid\": 200, \"biztype\": \"PUR\", \"invoicecode\": \"044001\", \"invoiceno\": \"0001\"}") + ","
            + "{\"stored\": \"ap_invoice\"},"
            + call("{\"invoicestatus\": \"0\", \"orgid\": 100, \"biztype\": \"PUR\", \"invoicecode\": \"044001\", \"invoiceno\": \"0001\"}") + ","
            + "{\"stored\": \"ap_invoice\"}]}");
        assertNull(results.get(0).get("error"));
        // After the call for org 200, only the existing invoice 31 is stored.
        assertEquals(1, stored(results.get(1)).size());
        // Index 1 is the new invoice, which follows invoice 31.
        Map<String, Object> received = stored(results.get(3)).get(1);
        // The code rule with prefix INV and serial 0 gives INV000001 as the first number.
        assertEquals("INV000001", received.get("billno"));
        assertEquals("SN-1", received.get("serialno"));
        // Supplier 7 is the only supplier, and its tx_register_no equals the seller tax number of
        // the cloud invoice.
        assertEquals(7L, ((Number) received.get("asstact")).longValue());
        assertEquals(0, new BigDecimal("226").compareTo((BigDecimal) received.get("pricetaxtotal")));
        Map<String, Object> row = ((List<Map<String, Object>>) received.get("entry")).get(0);
        assertEquals(13L, ((Number) row.get("taxrateid")).longValue());
        // Price with tax per unit: a unit price of 100 plus 13% gives 113, which is also the row
        // total of 226 over a quantity of 2.
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) row.get("actpricetax")));
    }

    @Test
    void voidedInvoiceLeavesOnlyTheApBillsOfRelatedArBills() {
        // Status 6 is sent with receivables 501 and 502, and only 501 has relationpay true.
        List<Map<String, Object>> results = Runner.run("{" + DATA + "\"steps\": ["
            + call("{\"invoicestatus\": \"6\", \"invoicecode\": \"C9\", \"invoiceno\": \"0009\", \"finarbillids\": [501, 502]}") + ","
            + "{\"stored\": \"ap_finapbill\"}, {\"stored\": \"ap_invoice\"}]}");
        List<Map<String, Object>> bills = stored(results.get(1));
        List<Map<String, Object>> firstRows = (List<Map<String, Object>>) bills.get(0).get("inventry");
        // AP-1 loses its C9/0009 invoice row and keeps 0010, while AP-2, sourced from 502, keeps
        // its row.
        assertEquals(1, firstRows.size());
        assertEquals("0010", firstRows.get(0).get("i_invoiceno"));
        assertEquals(1, ((List<?>) bills.get(1).get("inventry")).size());
        Map<String, Object> invoice = stored(results.get(2)).get(0);
        assertEquals("2", invoice.get("invoicestatus"));
        assertEquals(false, invoice.get("isreffin"));
    }
}
