package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Holds the input and output of an invoice collect call: app id, operate key, action id, form view
 * and a map of returned values.
 */
public class InvoiceCollectParam implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;

    /**
     * 应用标识
     */
    private String appId = "ap";

    private String operateKey;

    /**
     * 返回的信息
     */
    private Map<String, String> returnData = new HashMap<>(64);

    /**
     * ActionId:操作值
     */
    private String actionId;

    /**
     * 表单视图
     */
    private IFormView formView;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }


    public Map<String, String> getReturnData() {
        return returnData;
    }

    public void setReturnData(Map<String, String> returnData) {
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }


    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String toString() {
        // Prints appId, operateKey, returnData and actionId.
        return "InvoiceCollectParam{" +
                "appId='" + appId + '\'' +
                ", operateKey='" + operateKey + '\'' +
                ", returnData=" + returnData +
                ", actionId='" + actionId + '\'' +
                '}';
    }
}
