// Stand-in for the AR/AP module's invoice-cloud API client: token, invoice queries and downloads, and the actions' posts, against the server named by invoicecloud.url.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.action.IAction;

/**
 * The server address comes from the system property invoicecloud.url (set by whoever starts the
 * server). Every call but the token request carries an access token, obtained with the client id and
 * secret of the configuration that holds the tax number. Replies are JSON with errcode ("0000" is
 * success), description and data.
 */
public class APIHelper {

    private static final Log logger = LogFactory.getLog(APIHelper.class);
    /** The system property holding the invoice cloud's base URL. */
    public static final String URL_PROPERTY = "invoicecloud.url";
    private static final String SUCCESS = "0000";

    /** Asks the cloud for an access token for the configuration holding this tax number. */
    public static String getToken(String taxRegNum) {
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum, null);
        JSONObject body = new JSONObject();
        body.put("client_id", config.getClientId());
        body.put("client_secret", config.getClientSecret());
        body.put("taxNo", taxRegNum.split("=")[0]);
        JSONObject reply = checked(post("/token", null, body));
        JSONObject data = reply.getJSONObject("data");
        String token = data == null ? null : data.getString("access_token");
        if (token == null || token.isEmpty()) {
            throw new PZAuthException(new ErrorCode("pz_auth", "发票云未返回访问令牌。"));
        }
        return token;
    }

    /** Runs the action and gives its reply as a map (empty when the reply is not JSON). */
    public static Map<String, Object> invokeAction(IAction action) {
        String reply = action.execute();
        JSONObject json = parse(reply);
        return json == null ? new JSONObject() : json;
    }

    /** Full invoices (header and items) of the serial numbers, in the order asked. */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailInfo info) {
        JSONObject body = new JSONObject();
        body.put("taxNo", info.getTaxNo());
        body.put("serialNos", info.getSerialNo());
        body.put("companyName", info.getCompanyName());
        body.put("orgId", info.getOrgId());
        body.put("bxdKey", info.getBxdKey());
        return invoices(post("/invoice/detail", getToken(info.getTaxNo()), body));
    }

    /**
     * Looks invoices up by code and number for the buyer tax number (param keys buyerTaxNo,
     * invoicecode, invoiceno) and adds their headers to invoiceVOs.
     */
    public static void invDownloadByNo(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        String buyerTaxNo = (String) param.get("buyerTaxNo");
        JSONObject body = new JSONObject();
        body.put("buyerTaxNo", buyerTaxNo);
        body.put("invoiceCode", param.get("invoicecode"));
        body.put("invoiceNo", param.get("invoiceno"));
        invoiceVOs.addAll(invoices(post("/invoice/byno", getToken(buyerTaxNo), body)));
    }

    /**
     * Lists the buyer's invoices issued from startTime to endTime (days inclusive), of the given
     * types and statuses (comma lists), optionally of one seller, one page of pageSize from pageNo,
     * and adds them in full to invoiceVOs.
     */
    public static void invDownload(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        String buyerTaxNo = (String) param.get("buyerTaxNo");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject body = new JSONObject();
        body.put("buyerTaxNo", buyerTaxNo);
        body.put("pageNo", param.get("pageNo"));
        body.put("pageSize", param.get("pageSize"));
        Object start = param.get("startTime");
        Object end = param.get("endTime");
        body.put("startTime", start instanceof Date ? day.format((Date) start) : start);
        body.put("endTime", end instanceof Date ? day.format((Date) end) : end);
        body.put("invoiceTypes", param.get("invoiceTypes"));
        body.put("invoiceStatus", param.get("invoiceStatus"));
        body.put("salerTaxNo", param.get("salerTaxNo"));
        invoiceVOs.addAll(invoices(post("/invoice/list", getToken(buyerTaxNo), body)));
    }

    /**
     * Posts body as JSON to the path of the invoice cloud with the token (none for the token call)
     * and returns the reply text. Used by the actions as well.
     */
    public static String post(String path, String token, Object body) {
        String base = System.getProperty(URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            throw new PZAuthException(new ErrorCode("pz_connect",
                "未设置发票云地址（系统属性 " + URL_PROPERTY + "）。"));
        }
        String url = base.replaceAll("/+$", "") + path;
        if (token != null) {
            url += "?access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        }
        String text = JSON.toJSONString(body);
        logger.info("APIHelper post " + path + " " + text);
        return HttpServiceHelper.postJson(url, text);
    }

    private static List<InvoiceVO> invoices(String reply) {
        JSONArray data = checked(reply).getJSONArray("data");
        List<InvoiceVO> vos = data == null ? new ArrayList<>() : data.toJavaList(InvoiceVO.class);
        return new ArrayList<>(vos);
    }

    /** The reply as JSON, or PZAuthException with the cloud's description when it is not a success. */
    private static JSONObject checked(String reply) {
        JSONObject json = parse(reply);
        if (json == null) {
            throw new PZAuthException(new ErrorCode("pz_reply", "发票云返回的数据无法识别。"));
        }
        if (!SUCCESS.equals(json.getString("errcode"))) {
            throw new PZAuthException(new ErrorCode("pz_" + json.getString("errcode"),
                json.getString("description")));
        }
        return json;
    }

    private static JSONObject parse(String reply) {
        try {
            return reply == null ? null : JSON.parseObject(reply);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
