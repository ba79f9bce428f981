// Stand-in for the platform's form view, kept by the host's screens: records what the plug-ins ask of the screen.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.host.Operations;
import kd.bos.host.ScreenHost;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** What the plug-ins asked: "tip: ...", "error: ...", "form: ...", "operation: ...". */
    private final List<String> requests = new ArrayList<>();
    private final List<FormShowParameter> formsShown = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    /** Fields, buttons and toolbar items enabled (true) or locked (false); "field[row]" for one entry row. */
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    /** The confirmations asked, in order: message, call-back id, listener, custom value. */
    private final List<Confirmation> confirmations = new ArrayList<>();
    /** The screen host that runs this view's plug-ins, where the host opened it as a screen. */
    private ScreenHost host;
    private final Map<String, List<Object>> clickListeners = new HashMap<>();
    private final Map<String, List<Object>> itemClickListeners = new HashMap<>();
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

    public String getEntityId() {
        return getModel().getDataEntityType().getName();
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

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public IFormView getParentView() {
        String parentPageId = formShowParameter.getParentPageId();
        return parentPageId == null ? null : PAGES.get(parentPageId);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        // This stub records only the message, listener and custom value; the detail, box options,
        // confirm type and button captions are dropped, where the platform shows them in the
        // confirm box.
        requests.add("confirm: " + message);
        confirmations.add(new Confirmation(message, listener, customValue));
    }

    public List<Confirmation> getConfirmations() {
        return confirmations;
    }

    /** A confirmation asked of the user, waiting for the answer. */
    public static class Confirmation {

        private final String message;
        private final ConfirmCallBackListener listener;
        private final String customValue;

        Confirmation(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public ConfirmCallBackListener listener() {
            return listener;
        }

        public String getCustomValue() {
            return customValue;
        }
    }

    public ScreenHost host() {
        return host;
    }

    /** Set by the screen host that opens the view as a screen: its operations then fire the plug-ins' events. */
    public void setHost(ScreenHost host) {
        this.host = host;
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

    public void addItemClickListeners(Object plugin, String... toolbarKeys) {
        for (String key : toolbarKeys) {
            itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The plug-ins that asked to hear the clicks on the items of the toolbar. */
    public List<Object> itemClickListeners(String toolbarKey) {
        return itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>());
    }

    /** Closes the page: its screen's plug-ins hear beforeClosed before and pageRelease after. */
    public void close() {
        boolean open = !closed;
        if (host != null && open) {
            host.beforeClosed();
        }
        closed = true;
        PAGES.remove(pageId);
        if (host != null && open) {
            host.pageRelease();
        }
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

    /** What the plug-ins keep in the page cache. */
    public Map<String, String> pageCache() {
        return cache;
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

    /** The controls by key, as they are now (controls made later on first use are not in it). */
    public Map<String, Control> getControls() {
        return new LinkedHashMap<>(controls);
    }

    /**
     * The control of that key: one the parts' forms.properties name, else, for a field of the model's bill,
     * the platform's control for the field's kind (made on first use): an entry grid, a base-data field (bill
     * type, or one whose entity another field names), a drop-down, a date or a plain field; null for others.
     */
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model != null && key != null) {
            control = fieldControl(property(key));
            if (control != null) {
                addControl(key, control);
            }
        }
        return (T) control;
    }

    /** The property of the model's bill of that name, on the head or the rows of an entry. */
    private IDataEntityProperty property(String key) {
        IDataEntityProperty property = model.getDataEntityType().getProperty(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty entry : model.getDataEntityType().getProperties()) {
            if (entry instanceof EntryProp) {
                IDataEntityProperty field = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(key);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Control fieldControl(IDataEntityProperty property) {
        if (property == null || "id".equals(property.getName()) || "seq".equals(property.getName())) {
            return null;
        }
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof kd.bos.entity.property.MulBasedataProp) {
            return new kd.bos.form.field.MulBasedataEdit();
        }
        if (property instanceof BasedataProp) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            if ("bos_billtype".equals(entity)) {
                return new BillTypeEdit();
            }
            return entity != null && entity.startsWith("@") ? new ItemClassEdit() : new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        return property.getPropertyType() == java.util.Date.class ? new DateEdit() : new FieldEdit();
    }

    public List<String> getRequests() {
        return requests;
    }

    public List<FormShowParameter> getFormsShown() {
        return formsShown;
    }

    @Override
    public void cacheFormShowParameter() {
        requests.add("cache show parameter");
    }

    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        formsShown.add(parameter);
        requests.add("form: " + parameter.getFormId());
    }

    public void updateView() {
        requests.add("update");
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

    public void showMessage(String message, String detail, MessageTypes type) {
        requests.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    /**
     * The duration is ignored in this stub; the platform shows the tip for that long.
     */
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    /**
     * The duration is ignored in this stub; the platform shows the notice for that long.
     */
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    public <T> T getService(Class<T> type) {
        // Only the page cache is served in this stub; any other service type gives null.
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        if (host != null) {
            return host.operate(operationKey, option);
        }
        requests.add("operation: " + operationKey);
        DynamicObject bill = model == null ? null : model.getDataEntity();
        DynamicObject[] bills = bill == null ? new DynamicObject[0] : new DynamicObject[] {bill};
        String entity = bill == null ? formShowParameter.getFormId() : bill.getDataEntityType().getName();
        return Operations.run(operationKey, entity, bills, option);
    }
}
