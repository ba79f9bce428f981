// Stand-in for the invoice management application's invoice cloud service (imc rim FpzsService: query, delete), answering from the invoice-cloud stand-in through the AR/AP module's client with the current org's configuration.
package kd.imc.rim;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/** Replies are the cloud's: "errcode" ("0000" success), "description" and "data". */
public class FpzsService {

    /** The full invoices of the serial numbers. */
    public Map<String, Object> query(List<String> serialNos) {
        JSONObject body = new JSONObject();
        body.put("serialNos", String.join(",", serialNos));
        return post("/invoice/detail", body);
    }

    /** Deletes the bill ("billId" of "entityId") in the cloud, which frees its invoices. */
    public JSONObject delete(Map<String, Object> param) {
        return post("/xh/bill/delete", new JSONObject(param));
    }

    private static JSONObject post(String path, JSONObject body) {
        String taxNo = KingdeeInvoiceCloudConfig.getConfig(RequestContext.get().getOrgId()).getTaxRegnum();
        body.put("taxNo", taxNo);
        return JSON.parseObject(APIHelper.post(path, APIHelper.getToken(taxNo), body));
    }
}
