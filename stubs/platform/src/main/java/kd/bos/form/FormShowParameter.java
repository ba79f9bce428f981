// Stand-in for the platform's parameters of a form to show: its form id, caption, status, open style and custom parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String caption;
    private boolean showTitle = true;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();
    private String appId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** The form keeps the caller's map: what the caller puts in it later goes along. */
    public void setCustomParams(Map<String, Object> params) {
        customParams = params;
    }

    public void setCustomParam(String name, Object value) {
        customParams.put(name, value);
    }

    private boolean isolationOrg = true;
    private boolean hasRight;

    /** Whether a list shown isolates its rows by the user's org. */
    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    /** Whether the form opens without checking the user's permission. */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** The form's configuration: it opens as its open style says. */
    public FormConfig getFormConfig() {
        return new FormConfig(openStyle.getShowType());
    }

    @SuppressWarnings("unchecked")
    /** A parameter as the opened page reads it back: an object of values as the JSON object it was sent as. */
    public <T> T getCustomParam(String name) {
        Object value = customParams.get(name);
        if (value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject)) {
            return (T) new com.alibaba.fastjson.JSONObject((Map<String, Object>) value);
        }
        return (T) value;
    }
}
