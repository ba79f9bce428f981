package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class InvoiceSynAttachmentServiceTest {

    /**
     * AP-1 (org 100, joined to the cloud) already shows a file synced from an invoice no longer
     * listed (OLD), one still listed and one the user added; AP-2's org is not joined.
     */
    private static List<Map<String, Object>> sync(long billId, String returnData) {
        return Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}},
                                {"id": 2, "billno": "AP-2", "billstatus": "A", "org": {"$ref": "bos_org", "id": 200}}],
               "bos_attachment": [
                 {"formid": "ap_finapbill", "billid": 1, "uid": "rc-upload-ia-OLD", "name": "old.pdf"},
                 {"formid": "ap_finapbill", "billid": 1, "uid": "rc-upload-ia-A-9", "name": "b.ofd"},
                 {"formid": "ap_finapbill", "billid": 1, "uid": "user-1", "name": "contract.doc"}]
             },
             "invoices": [
               {"serialNo": "SN-1", "invoiceNo": "0001", "buyerTaxNo": "91BUYER",
                "attachments": [{"attachmentName": "scan", "attachmentType": "2", "content": "front page", "remark": "front"},
                                {"originalFileName": "list.xlsx", "content": "rows"}]},
               {"serialNo": "SN-2", "invoiceNo": "0002", "buyerTaxNo": "91BUYER",
                "attachments": [{"attachmentName": "b.ofd", "serialNo": "A-9", "content": "x"}]}],
             "steps": [
               {"factory": "ap_synattachment", "method": "synAttachment",
                "args": [{"formView": {"$view": "ap_finapbill", "id": %d}, "returnData": %s}]}]}
            """.formatted(billId, returnData));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(List<Map<String, Object>> results) {
        return ((List<Map<String, Object>>) results.get(0).get("views")).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> attachments(Map<String, Object> view) {
        Map<String, Object> panel = (Map<String, Object>) ((Map<String, Object>) view.get("controls")).get("attachmentpanel");
        return (List<Map<String, Object>>) panel.get("attachmentData");
    }

    private static List<Object> uids(Map<String, Object> view) {
        return attachments(view).stream().map(row -> row.get("uid")).collect(Collectors.toList());
    }

    @Test
    void thePanelGetsTheFilesOfTheCollectedInvoicesAndLosesThoseOfInvoicesNoLongerThere() {
        Map<String, Object> view = view(sync(1, "{\"msg\": \"SN-1,SN-2\"}"));
        assertEquals(List.of("rc-upload-ia-A-9", "user-1", "rc-upload-ia-SN-1", "rc-upload-ia-SN-1-2"), uids(view));
        Map<String, Object> scan = attachments(view).get(2);
        assertEquals("scan.png", scan.get("name"));
        assertEquals(10L, scan.get("size"));
        assertEquals("front", scan.get("description"));
        assertEquals("list.xlsx", attachments(view).get(3).get("name"));
        assertEquals(List.of("update: attachmentpanel"), view.get("requests"));
    }

    @Test
    void aBillWhoseOrgIsNotJoinedToTheCloudKeepsItsFilesAndIsToldWhy() {
        Map<String, Object> view = view(sync(2, "{\"msg\": \"SN-1\"}"));
        assertEquals(List.of("tip: 组织200未配置金蝶发票云。", "update: attachmentpanel"), view.get("requests"));
        assertEquals(List.of(), uids(view));
    }
}
