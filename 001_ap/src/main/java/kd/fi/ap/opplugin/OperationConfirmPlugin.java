/*
 * A confirmation dialog filled from custom parameters passed by the page that opens it. After new
 * data is created, it sets the title labels and the error HTML, colours the optional warning line
 * red, and hides the parts whose parameters are empty. Clicks are handled for three buttons:
 * btnmore opens the operation-result form modally in the parent view and closes this one; confirm
 * returns the nexthide value to the parent and closes; buttonap1 just closes.
 */
package kd.fi.ap.opplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * description: 操作确认打开页面
 */
public class OperationConfirmPlugin extends AbstractFormPlugin {

    /**
     * The same key is used as a control key for visibility and as a model field whose value is
     * returned on confirm.
     */
    private static final String NEXTHIDE = "nexthide";

    @Override
    public void initialize() {
        // These three keys are the only ones handled in click; any other key falls through the
        // default case.
        this.addClickListeners("btnmore");
        this.addClickListeners("confirm");
        this.addClickListeners("buttonap1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = this.getControl("ftitle");
        label.setText((String) parameter.getCustomParam("title"));
        Label label2 = this.getControl("ftitle2");
        label2.setText((String) parameter.getCustomParam("title2"));
        // 提示信息第一行label，无提示信息则隐藏
        if(EmptyUtils.isEmpty(parameter.getCustomParam("title1"))) {
            this.getView().setVisible(false,"ftitle1");
        }else {
            Label label1 = this.getControl("ftitle1");
            label1.setText((String) parameter.getCustomParam("title1"));
            // 警告红色
            Map<String, Object> data = new HashMap<>();
            data.put("fc", "red");
            // The "fc" metadata key is set to red so that the warning line stands out from the
            // other titles.
            this.getView().updateControlMetadata("ftitle1", data);
        }
        // 错误信息展开
        Html content = this.getControl("fcontent");
        // The content is set even when errorMsg is empty; its panel is hidden further down in that
        // case.
        content.setConent((String) parameter.getCustomParam("errorMsg"));

        // 按钮是否展示
        Boolean hasMore = (Boolean) parameter.getCustomParam("hasMore");
        // A null or false hasMore hides the button.
        if (Boolean.TRUE != hasMore) {
            this.getView().setVisible(false, "btnmore");
        }
        if(EmptyUtils.isEmpty(parameter.getCustomParam("errorMsg"))){
            this.getView().setVisible(false, "flexpanelap_content");
        }
        if(EmptyUtils.isNotEmpty(parameter.getCustomParam("isnexthide"))){
            // The parameter's value is cast to Boolean and used directly as the visibility of the
            // nexthide control, so the caller must pass a Boolean there.
            this.getView().setVisible((Boolean) parameter.getCustomParam("isnexthide"), NEXTHIDE);
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before matching, so the cases must stay lowercase.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnmore":
                // 在父页面打开操作结果界面
                FormShowParameter param = this.getView().getFormShowParameter();
                IFormView view = this.getView();
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal); // 新开模态窗口
                parameter.setFormId("ide_showoperationresult"); // 基础平台的公共显示操作结果界面
                parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
                parameter.setCustomParam("operateName", param.getCustomParam("operateName"));
                // The parent view is fetched by the parent page id. The result form is shown
                // there, and sendFormAction pushes that action from the parent before this dialog
                // closes.
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                parentView.showForm(parameter);
                view.sendFormAction(parentView);
                view.close();
                break;
            case "confirm":
                Map<Object, Object> returnData = new HashMap<>(1);
                // The current model value of nexthide is returned so that the parent can read it
                // from the close callback.
                returnData.put(NEXTHIDE,this.getModel().getValue(NEXTHIDE));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case "buttonap1":
                this.getView().close();
                break;
            default:

        }
    }
}
