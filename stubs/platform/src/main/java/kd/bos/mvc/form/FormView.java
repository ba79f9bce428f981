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

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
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
