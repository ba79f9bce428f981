/*
 * Runs collection of cloud invoices picked on the collect screen, where no source bill exists, and
 * checks the saved collection bills and screen messages. collect seeds a collect-screen record
 * whose org is the argument, one collection bill already made for SN-3, and three cloud invoices.
 * returnData carries the picked serial numbers in msg and the pick outcome in state. The steps
 * call collectInvoice on that screen and then read every stored collection bill. bySerialNo and
 * requests pull the stored bills and the screen's messages out of the step results.
 */
package kd.fi.ap.business.invoice.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.vo.CloudInvoiceResultVO;

class NoSrcCollectInvServiceImplTest {

    /** The collect screen (org 100, fee business) picked cloud invoices; SN-3 was collected before. */
    private static List<Map<String, Object>> collect(long org, String returnData) {
        // org is set only on the collect-screen record, so passing 200 points the screen at an org
        // with no cloud settings while the caller stays on org 100.
        return Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
               "bd_invoicetype": [{"id": 44, "number": "4", "name": "Special"}],
               "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
               "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
               "ap_invcollect": [{"id": 5, "org": {"$ref": "bos_org", "id": %d}, "biztype": "FEE"}],
               "ap_invoice": [{"id": 40, "billno": "INV-OLD", "billstatus": "C", "serialno": "SN-3", "org": {"$ref": "bos_org", "id": 100}}]
             },
             "invoices": [
               {"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "invoiceDate": "2026-11-20",
                "buyerTaxNo": "91BUYER", "salerName": "Steel Ltd", "invoiceAmount": 100, "totalTaxAmount": 13, "totalAmount": 113},
               {"serialNo": "SN-2", "invoiceCode": "044001", "invoiceNo": "0002", "invoiceType": "4", "invoiceDate": "2026-11-21",
                "buyerTaxNo": "91BUYER", "salerName": "Iron Ltd", "invoiceAmount": 50, "totalTaxAmount": 6.5, "totalAmount": 56.5},
               {"serialNo": "SN-3", "invoiceCode": "044001", "invoiceNo": "0003", "invoiceType": "4", "invoiceDate": "2026-11-21",
                "buyerTaxNo": "91BUYER", "salerName": "Iron Ltd", "invoiceAmount": 10, "totalTaxAmount": 1.3, "totalAmount": 11.3}],
             "steps": [
               {"factory": "ap_nosrccollect", "method": "collectInvoice",
                "args": [{"actionId": "selectInvoice_555", "formView": {"$view": "ap_invcollect", "id": 5}, "returnData": %s}]},
               {"stored": "ap_invoice"}]}
            """.formatted(org, returnData));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> bySerialNo(Map<String, Object> stored) {
        // Collectors.toMap throws on a duplicate key, so a second bill for the same serial number
        // would fail here before any assertion.
        return ((List<Map<String, Object>>) stored.get("result")).stream()
            .collect(Collectors.toMap(row -> (String) row.get("serialno"), row -> row));
    }

    @SuppressWarnings("unchecked")
    private static Object requests(Map<String, Object> step) {
        return ((List<Map<String, Object>>) step.get("views")).get(0).get("requests");
    }

    @Test
    void thePickedInvoicesBecomeSavedCollectionBillsAndTheOnesCollectedBeforeAreReported() {
        List<Map<String, Object>> results = collect(100, "{\"msg\": \"SN-1,SN-2,SN-3\", \"state\": \"0\"}");
        CloudInvoiceResultVO result = (CloudInvoiceResultVO) results.get(0).get("result");
        // Set.copyOf ignores the order of the removed serial numbers. SN-3 is not among them
        // because it was collected before, and it is reported as existing instead.
        assertEquals(Set.of("SN-1", "SN-2"), Set.copyOf(result.getHasRemoveSerialNos()));
        assertEquals(List.of("SN-3"), result.getHasExistInvoices());
        Map<String, Map<String, Object>> invoices = bySerialNo(results.get(1));
        // There are three bills: the two new ones and the seeded one for SN-3, with no duplicate
        // made.
        assertEquals(Set.of("SN-1", "SN-2", "SN-3"), invoices.keySet());
        Map<String, Object> first = invoices.get("SN-1");
        // The first new bill takes id 555, the number that ends the actionId. It is only saved
        // (status A), copies the screen's FEE business type and finds invoice type 44 by the
        // cloud's type number 4.
        assertEquals(555L, first.get("id"));
        assertEquals("A", first.get("billstatus"));
        assertEquals("FEE", first.get("biztype"));
        assertEquals(44L, first.get("invoicetypef7"));
        // The code rule starts at serial 0, so SN-1 gets INV000001 and SN-2 gets the next number.
        assertEquals("INV000002", invoices.get("SN-2").get("billno"));
        // A successful pick leaves the screen with no messages.
        assertEquals(List.of(), requests(results.get(0)));
    }

    @Test
    void theScreenIsToldWhenTheCloudReturnedNoInvoicesOrTheOrgIsNotJoined() {
        List<Map<String, Object>> cancelled = collect(100, "{\"msg\": \"用户取消了选择\", \"state\": \"1\"}");
        // With state 1 the msg text is shown as the error as it is, not read as serial numbers.
        assertEquals(List.of("error: 用户取消了选择"), requests(cancelled.get(0)));
        List<Map<String, Object>> notJoined = collect(200, "{\"msg\": \"SN-1\", \"state\": \"0\"}");
        // Nothing is saved for an org without cloud settings; only the seeded SN-3 bill is stored.
        assertEquals(List.of("error: 组织200未配置金蝶发票云。"), requests(notJoined.get(0)));
        assertEquals(Set.of("SN-3"), bySerialNo(notJoined.get(1)).keySet());
    }
}
