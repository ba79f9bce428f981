/*
 * Clicks the invoice screen's imagenotify button for two bills of one org, against an in-memory
 * invoice cloud holding both bills' serial numbers. Bill 31 has an image number and bill 32 has an
 * empty one. The first click should report success and leave the first cloud invoice with an
 * expense id, an expense status and the image number. The second click should only show a tip and
 * leave the second cloud invoice without an expense id.
 */
package kd.fi.ap.formplugin.piaozone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.fi.arapcommon.invcloud.InvoiceCloudServer;

class InvCloudNoticeImagePluginTest {

    /**
     * The org has an invoice-cloud configuration whose tax number equals the buyer tax number on
     * both cloud invoices.
     */
    private static final String SCENARIO = """
        {"user": 1, "org": 100,
         "data": {
           "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
           "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"}],
           "ap_invoice": [
             {"id": 31, "billno": "INV-1", "serialno": "SN-1", "imageno": "IMG-1", "org": {"$ref": "bos_org", "id": 100}},
             {"id": 32, "billno": "INV-2", "serialno": "SN-2", "imageno": "", "org": {"$ref": "bos_org", "id": 100}}]
         },
         "invoices": [{"serialNo": "SN-1", "buyerTaxNo": "91BUYER"}, {"serialNo": "SN-2", "buyerTaxNo": "91BUYER"}],
         "steps": [
           {"screen": "ap_invoice", "id": 31, "actions": [{"click": "imagenotify"}]},
           {"screen": "ap_invoice", "id": 32, "actions": [{"click": "imagenotify"}]}]}
        """;

    @Test
    void notifyClickSavesTheExpenseAndPullsTheImageButABillWithoutImageOnlyGetsATip() {
        List<Map<String, Object>> results = Runner.run(SCENARIO);
        JSONObject first = JSON.parseObject(JSON.toJSONString(results.get(0).get("result")));
        assertEquals("[\"success: 已通知拉取影像，请稍后查看。\"]", first.getJSONArray("requests").toJSONString());
        JSONObject second = JSON.parseObject(JSON.toJSONString(results.get(1).get("result")));
        assertEquals("[\"tip: 单据无影像编码！\"]", second.getJSONArray("requests").toJSONString());

        JSONArray cloud = InvoiceCloudServer.invoices();
        JSONObject sn1 = cloud.getJSONObject(0);
        // The expense id joins the entity name and the bill id, ap_invoice and 31.
        assertEquals("ap_invoice_31", sn1.getString("expenseId"));
        assertEquals("3", sn1.getString("expenseStatus"));
        assertEquals("IMG-1", sn1.getString("imageNo"));
        // The second bill's cloud invoice was never touched, because the click stopped at the tip.
        assertNull(cloud.getJSONObject(1).getString("expenseId"));
    }
}
