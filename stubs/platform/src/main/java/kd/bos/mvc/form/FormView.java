// Stand-in for the platform's form view, kept by the host's screens: records what the plug-ins ask of the screen.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.host.Operations;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** What the plug-ins asked: "tip: ...", "error: ...", "form: ...", "operation: ...". */
    private final List<String> requests = new ArrayList<>();
    private final List<FormShowParameter> formsShown = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, List<Object>> clickListeners = new HashMap<>();
    private final String pageId = String.valueOf(kd.bos.host.Store.nextId());
    private Object returnedData;
    private boolean closed;

    /** The open views by page id, as the platform finds a page's parent. */
    private static final Map<String, FormView> PAGES = new HashMap<>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        PAGES.put(pageId, this);
    }

    public String getPageId() {
        return pageId;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    public void sendFormAction(IFormView view) {
        requests.add("send: " + view.getPageId());
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        requests.add("metadata: " + key + " " + metadata);
    }

    public void addClickListeners(Object plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The plug-ins that asked to hear clicks on the control. */
    public List<Object> getClickListeners(String key) {
        return clickListeners.getOrDefault(key, new ArrayList<>());
    }

    public void close() {
        closed = true;
        PAGES.remove(pageId);
    }

    public boolean isClosed() {
        return closed;
    }

    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public List<String> getRequests() {
        return requests;
    }

    public List<FormShowParameter> getFormsShown() {
        return formsShown;
    }

    public void showForm(FormShowParameter parameter) {
        formsShown.add(parameter);
        requests.add("form: " + parameter.getFormId());
    }

    public void updateView(String key) {
        requests.add("update: " + key);
    }

    public void updateView(String key, int row) {
        requests.add("update: " + key + " " + row);
    }

    public void showTipNotification(String message) {
        requests.add("tip: " + message);
    }

    public void showErrorNotification(String message) {
        requests.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        requests.add("success: " + message);
    }

    public void showMessage(String message) {
        requests.add("message: " + message);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        requests.add("operation: " + operationKey);
        DynamicObject bill = model == null ? null : model.getDataEntity();
        DynamicObject[] bills = bill == null ? new DynamicObject[0] : new DynamicObject[] {bill};
        String entity = bill == null ? formShowParameter.getFormId() : bill.getDataEntityType().getName();
        return Operations.run(operationKey, entity, bills, option);
    }
}
