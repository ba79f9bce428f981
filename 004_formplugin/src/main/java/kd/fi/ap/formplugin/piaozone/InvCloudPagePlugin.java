/*
 * Form plugin that, before data binding, builds a signed authorization URL for the enterprise
 * invoice cloud and shows it in an embedded frame. A second frame loads a local websocket page,
 * and that page's address is also sent in the redirect parameter. Messages posted back from the
 * page arrive as custom events and are only logged.
 */
package kd.fi.ap.formplugin.piaozone;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.MD5;

/**
 * 企业发票云的WebSocket
 *
 */
public class InvCloudPagePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvCloudPagePlugin.class);
    private static final String IFRAME_WEB_SOCKET = "iframewebsocket";

    private static String domain = "api-dev.piaozone.com/test";//TODO 测试环境

    private static String taxRegNum = "914403006188392540";//纳税人识别号

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The returned string is discarded; the call matters only because it sets both frames.
        getAuth();
    }

    /**
     * 获取授权的链接
     */
    private String getAuth() {
        String auth = null;
        String url = "https://"+domain+"/portal-web-h5/public/company/auth";
        String taxNo = taxRegNum;//纳税人识别号
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum, null);
        String appKey = config.getClientId();
        String appSecret = config.getClientSecret();
        long timestamp = new Date().getTime();//时间戳，与请求中的timeStamp保持一致
        // The sign is the MD5 of appKey, appSecret and the timestamp joined with no separator, and
        // the same timestamp value is sent as the timestamp parameter.
        String sign= MD5.md5crypt(appKey+appSecret+timestamp);

        String url_websocket = RequestContext.get().getClientFullContextPath()+"invcloud/ws.html?actionType=getAuth";
        IFrame iframe_websocket = (IFrame)this.getView().getControl(IFRAME_WEB_SOCKET);
        // The websocket page goes into its own iframe control, separate from the auth page that
        // showURL renders into htmlap.
        iframe_websocket.setSrc(url_websocket);

        Map<String, Object> callbackParam = new HashMap<>();//回调参数
        callbackParam.put("url_ws", url_websocket);
        callbackParam.put("state", "1111");

        // The callback map, holding the websocket URL and a state value, is sent as JSON text in
        // redirectUri.
        String redirectUri = JSON.toJSONString(callbackParam);
        url += "?appKey="+appKey;
        url += "&taxNo="+taxNo;
        url += "&timestamp="+timestamp;
        url += "&sign="+sign;
        // The state query parameter reuses the signature, not the state value placed in the
        // callback map.
        url += "&state="+sign;
        url += "&redirectUri="+redirectUri;//未进行URLEncode

        this.showURL(url);

        return auth;
    }

    /**
     * 将授权链接在内嵌页面显示出来
     */
    private void showURL(String url) {
        // 查询参数含签名，不写入日志
        int queryStart = url.indexOf('?');
        logger.info("展示URL: "+(queryStart < 0 ? url : url.substring(0, queryStart)));
        Html htmlap = this.getControl("htmlap");

        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='"+url+"' ></iframe>";
        // The whole content of the htmlap control is replaced, so each call shows only the latest
        // URL.
        htmlap.setConent(htmlContent);
    }

    //接收前端iframe的消息
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String msg = e.getEventArgs();
        // Events are only logged, with no reply or state change.
        logger.info("【接收前端的调用】eventName="+eventName+",msg="+msg);
    }
}
