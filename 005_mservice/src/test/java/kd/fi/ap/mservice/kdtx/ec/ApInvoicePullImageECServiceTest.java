package kd.fi.ap.mservice.kdtx.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.fi.arapcommon.invcloud.InvoiceCloudServer;

class ApInvoicePullImageECServiceTest {

    /**
     * The argument fills invoice 32's image number, so the same scenario serves both the success
     * case and the refused case. SN-2 starts with expenseStatus "3", unlike SN-1 and SN-3.
     */
    private static String scenario(String secondImageNo) {
        return """
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_018", "value": "true"}],
               "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
               "ap_invoice": [
                 {"id": 31, "billno": "INV-1", "serialno": "SN-1", "imageno": "IMG-1", "org": {"$ref": "bos_org", "id": 100}},
                 {"id": 32, "billno": "INV-2", "serialno": "SN-2", "imageno": "%s", "org": {"$ref": "bos_org", "id": 100}},
                 {"id": 33, "billno": "INV-3", "serialno": "SN-3", "imageno": "IMG-3", "org": {"$ref": "bos_org", "id": 200}}]
             },
             "invoices": [
               {"serialNo": "SN-1", "buyerTaxNo": "91BUYER"},
               {"serialNo": "SN-2", "buyerTaxNo": "91BUYER", "expenseStatus": "3"},
               {"serialNo": "SN-3", "buyerTaxNo": "91BUYER"}],
             "steps": [{"service": "ApInvoicePullImageECService", "method": "execute",
               "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "invoiceIds": [31, 32, 33], "finBillNo": "AP-9"}, null]}]}
            """.formatted(secondImageNo);
    }

    @Test
    void imagesArePulledForOrgsThatAskAndFreeInvoicesAreMarkedReimbursedFirst() {
        // There is one step, so results.get(0) is the outcome of execute.
        List<Map<String, Object>> results = Runner.run(scenario("IMG-2"));
        assertNull(results.get(0).get("error"));
        JSONArray cloud = InvoiceCloudServer.invoices();
        JSONObject first = cloud.getJSONObject(0);
        assertEquals("IMG-1", first.getString("imageNo"));
        assertEquals("AP-9", first.getString("finBillNo"));
        // SN-1 had no expense status, so it gets "3" and an expense id made of the entity and the
        // bill id: bill 31 gives "ap_invoice_31".
        assertEquals("3", first.getString("expenseStatus"));
        assertEquals("ap_invoice_31", first.getString("expenseId"));
        assertEquals("IMG-2", cloud.getJSONObject(1).getString("imageNo"));
        // SN-2 already had status "3", so it gets its image number but no expense id.
        assertNull(cloud.getJSONObject(1).getString("expenseId"));
        // Invoice 33's org 200 has no ap_018 parameter, so no image number reaches SN-3.
        assertNull(cloud.getJSONObject(2).getString("imageNo"));
    }

    @Test
    void aRefusedPullFailsWithTheCloudsReason() {
        // An empty image number on invoice 32 makes the cloud refuse the pull, and the step's
        // error is the cloud's own message.
        List<Map<String, Object>> results = Runner.run(scenario(""));
        assertEquals("影像编码不能为空。", results.get(0).get("error"));
    }
}
