// The host's screens with their plug-ins: opens a form (a new bill, or the stored bill of an id) with every plug-in
// registered for it ("form.<formId>=class[,class...]" in the parts' plugins.properties, in the platform's plug-in
// order), fires their events in the platform's order and takes a scenario's actions on it as a user would.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Opening fires, plug-in by plug-in in their order: initialize, registerListener, preOpenForm (a cancel stops the
 * opening with its message), then afterCreateNewData for a new bill (its fields' defaults and the current org as
 * main org filled first), afterCopyData to the bill plug-ins for a copy (a bill shown with the id of the bill copied and
 * the copy's data), or loadData and afterLoadData for a stored one, beforeBindData, afterBindData, and
 * entryGridBindData of the grids that plug-ins listen to. The actions of a scenario then act as a user:
 * <ul>
 * <li>{"set": field, "value": v, "row": n}: beforeFieldPostBack (a plug-in may refuse the value), then the value
 * goes to the model, whose plug-ins hear beforePropertyChanged and propertyChanged (a field of an entry's rows
 * without a row goes to the entry's focused row; a row given gets the focus; "entry" names the entry of a field
 * that the bill's types do not know yet, here and in click and f7; "parentRow": n sets a field of a sub-entry's row
 * inside that row of its entry);</li>
 * <li>{"addRow": entry, "count": n} and {"deleteRow": entry, "row": n or "rows": [...]}: afterAddRow, or
 * beforeDeleteRow and afterDeleteRow (the rows deleted are the grid's selection);</li>
 * <li>{"click": key, "row": n, "toolbar": t, "operate": op}: click for a control plug-ins listen to, else
 * hyperLinkClick for a field of a grid with hyperlink listeners, else (and always where a toolbar is named) a toolbar item: beforeItemClick and
 * itemClick to the plug-ins registered for the toolbar named (every plug-in where none is named: the main
 * toolbar), then the item's operation where one is given;</li>
 * <li>{"operate": key, "entry": e, "target": t}: beforeDoOperation (a plug-in may cancel), the operation through the
 * operation host on the model's bill (save stores it), or the platform's own (ViewOperations: entry rows of the entry
 * named, a conversion to the target named), afterDoOperation; prints the result and the bill as stored;</li>
 * <li>{"f7": field, "row": n, "value": id}: beforeF7Select of the field's listeners on the selection list's
 * parameters; prints the list's filters and the ids the list offers; a value given is then picked (set as
 * above) where the list offers it;</li>
 * <li>{"confirm": callBackId, "answer": "Yes"}: confirmCallBack of the confirmation asked with that id (the
 * last one asked where no id is given) to its plug-in, or every plug-in where it names none;</li>
 * <li>{"closed": actionId, "data": ...}: closedCallBack of the form shown with that close call back, to its
 * plug-in (an object, or the plug-ins of a class name), with the data it returns (for a list its selected rows:
 * ids, or {"id": id, "entryId": row id});</li>
 * <li>{"tree": key, "check": [node ids], "node": id, "parent": id}: the user checks a tree's nodes, and/or clicks a
 * node (the tree's listeners hear treeNodeClick); {"search": key, "text": t}: enter in a search box; {"tab": key,
 * "select": page}: the user selects a tab page (its listeners hear tabSelected; until then the first page is current);
 * {"rowClick": entry, "row": n or "rows": [...]}: the user selects the grid's rows by clicking them (its listeners hear
 * entryRowClick of the last); {"custom": key, "event": name, "args": text}: a page's script sends customEvent;</li>
 * <li>{"open": formId, "actions": [...]}: opens the form that this screen showed last with that id as a screen
 * of its own, takes its actions, and where it closed gives its returned data to this screen's closedCallBack.</li>
 * </ul>
 * A plug-in's exception in an action shows as that action's error, as the platform shows it to the user; the
 * screen stays open. Closing (the close operation, or a plug-in's) fires beforeClosed, then pageRelease. Once the
 * screen closed, its further actions fail.
 */
public class ScreenHost {

    /** Unsaved bills that shown forms open (a push's targets kept in cache pages), by the parameters showing them. */
    static final Map<FormShowParameter, DynamicObject> CACHED = java.util.Collections.synchronizedMap(
        new java.util.WeakHashMap<>());

    private final FormShowParameter parameter;
    private final BillModel model;
    private final BillView view;
    private final boolean created;
    private final boolean copied;
    /** The user closes the screen (its close operation), rather than a plug-in. */
    private boolean userClose;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private String cancelMessage;
    /** What each of the scenario's actions gave. */
    private final List<Map<String, Object>> actions = new ArrayList<>();
    /** The entry an action names for a field that the bill's types do not know yet (or for an entry operation). */
    private String entryHint;
    /** The target an action names for a push (the user's pick in the platform's push dialog). */
    private String targetHint;

    /** The runner's screen step: {"screen": formId, "id": id, "status": "VIEW", "params": {...}, "parent": formId, "actions": [...]}. */
    static Map<String, Object> step(JSONObject step) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("screen", step.getString("screen"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(step.getString("screen"));
        parameter.setPkId(Runner.plain(step.get("id")));
        parameter.setInitialized(step.getBooleanValue("initialized"));
        if (step.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(step.getString("status")));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((name, value) -> parameter.setCustomParam(name, Runner.deep(value)));
        }
        // "parent": formId opens that form first as the screen this one is shown from (its getParentView).
        ScreenHost parent = null;
        if (step.containsKey("parent")) {
            BillShowParameter parentParameter = new BillShowParameter();
            parentParameter.setFormId(step.getString("parent"));
            parent = open(parentParameter);
            parameter.setParentPageId(parent.view.getPageId());
        }
        ScreenHost screen = open(parameter);
        screen.act(step.getJSONArray("actions"));
        result.put("actions", screen.actions);
        result.put("result", screen.print());
        if (parent != null) {
            result.put("parent", parent.print());
        }
        return result;
    }

    /** The unsaved bill that the form of these parameters opens as a new bill. */
    public static void cache(FormShowParameter parameter, DynamicObject bill) {
        CACHED.put(parameter, bill);
    }

    /** Opens the form of the parameters with its plug-ins. */
    public static ScreenHost open(FormShowParameter parameter) {
        ScreenHost screen = new ScreenHost(parameter);
        screen.start();
        return screen;
    }

    private ScreenHost(FormShowParameter parameter) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        boolean stored = pkId != null && !"".equals(pkId) && !(pkId instanceof Number && ((Number) pkId).longValue() == 0);
        // A copy shows its new bill with the id of the bill copied.
        copied = stored && CACHED.containsKey(parameter);
        DynamicObject bill = stored && !copied ? Store.load(formId, pkId) : CACHED.containsKey(parameter) ? CACHED.get(parameter)
            : new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        if (bill == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + pkId);
        }
        // Without a stored bill the form's data is created new, in the status it is shown with (a form's settings).
        created = !stored;
        if (stored && !copied && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        model = new BillModel(bill);
        view = new BillView(parameter, model);
        view.setHost(this);
        Screens.addControls(formId, view);
        for (Object plugin : Registry.create("form." + formId)) {
            AbstractFormPlugin formPlugin = (AbstractFormPlugin) plugin;
            formPlugin.setView(view);
            model.addDataModelListener(formPlugin);
            plugins.add(formPlugin);
        }
    }

    private void start() {
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(view)));
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(open);
        }
        if (open.isCancel()) {
            cancelMessage = open.getCancelMessage() == null ? "" : open.getCancelMessage();
            view.close();
            return;
        }
        if (copied) {
            plugins.stream().filter(AbstractBillPlugIn.class::isInstance)
                .forEach(plugin -> ((AbstractBillPlugIn) plugin).afterCopyData(new EventObject(model)));
        } else if (created) {
            createNewData();
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(model)));
        } else {
            plugins.forEach(plugin -> plugin.loadData(new LoadDataEventArgs(model)));
            plugins.forEach(plugin -> plugin.afterLoadData(new EventObject(model)));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(view)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(view)));
        for (Control control : new ArrayList<>(view.getControls().values())) {
            if (control instanceof EntryGrid && !((EntryGrid) control).dataBindListeners().isEmpty()) {
                List<RowDataEntity> rows = new ArrayList<>();
                List<DynamicObject> entry = model.getEntryEntity(control.getKey());
                for (int i = 0; i < entry.size(); i++) {
                    rows.add(new RowDataEntity(i, entry.get(i)));
                }
                for (EntryGridBindDataListener listener : ((EntryGrid) control).dataBindListeners()) {
                    listener.entryGridBindData(new EntryGridBindDataEvent(control, rows));
                }
            }
        }
        model.setDataChanged(false);
    }

    /** A new bill's fields get their defaults (its key 0), and its main org the current org, quietly. */
    private void createNewData() {
        DynamicObject bill = model.getDataEntity();
        if (bill.get("id") == null) {
            bill.set("id", 0L);
        }
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            Object value = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
            if (value != null && !bill.valueNames().contains(property.getName())) {
                bill.set(property.getName(), value);
            }
        }
        model.beginInit();
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            // An entry starts with the rows its metadata gives a new bill.
            if (property instanceof EntryProp && model.getEntryRowCount(property.getName()) == 0) {
                for (int i = 0; i < ((EntryProp) property).getDefaultRows(); i++) {
                    model.createNewEntryRow(property.getName());
                }
            }
        }
        model.endInit();
        String mainOrg = ((MainEntityType) bill.getDataEntityType()).getMainOrg();
        long orgId = RequestContext.get().getOrgId();
        IDataEntityProperty org = bill.getDynamicObjectType().getProperty(mainOrg);
        if (org instanceof BasedataProp && orgId != 0L && bill.get(mainOrg) == null) {
            model.beginInit();
            model.setValue(mainOrg, orgId);
            model.endInit();
        }
    }

    /**
     * Before the page closes: beforeClosed; where the user closes it, unsaved changes left to check are asked about,
     * and the host closes without saving.
     */
    public void beforeClosed() {
        if (cancelMessage == null) {
            BeforeClosedEvent event = new BeforeClosedEvent(view);
            plugins.forEach(plugin -> plugin.beforeClosed(event));
            if (userClose && event.isCheckDataChange() && model.isDataChanged()) {
                view.getRequests().add("unsaved changes");
            }
        }
    }

    /** The closed page is released. */
    public void pageRelease() {
        if (cancelMessage == null) {
            plugins.forEach(plugin -> plugin.pageRelease(new EventObject(view)));
        }
    }

    /** Takes the scenario's actions in turn. */
    public void act(JSONArray steps) {
        for (int i = 0; steps != null && cancelMessage == null && i < steps.size(); i++) {
            JSONObject action = steps.getJSONObject(i);
            Map<String, Object> done = new LinkedHashMap<>(action);
            done.remove("actions");
            try {
                if (view.isClosed()) {
                    throw new IllegalStateException("the screen is closed");
                }
                act(action, done);
            } catch (RuntimeException e) {
                done.put("error", Imports.message(e));
            }
            actions.add(done);
        }
    }

    private void act(JSONObject action, Map<String, Object> done) {
        Integer row = action.getInteger("row");
        entryHint = action.getString("entry");
        targetHint = action.getString("target");
        if (action.containsKey("set") && action.containsKey("parentRow")) {
            // A field of a sub-entry's row: the row inside that row of the entry holding the sub-entry.
            Object value = Runner.plain(action.get("value"));
            BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(control(action.getString("set")), value,
                action.getIntValue("row"));
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeFieldPostBack(post);
            }
            if (!post.isCancel()) {
                model.setValue(action.getString("set"), value, action.getIntValue("row"), action.getIntValue("parentRow"));
            }
            done.put("accepted", !post.isCancel());
        } else if (action.containsKey("set")) {
            done.put("accepted", set(action.getString("set"), Runner.plain(action.get("value")), row));
        } else if (action.containsKey("addRow")) {
            String entry = action.getString("addRow");
            int[] rows = model.batchCreateNewEntryRow(entry, action.containsKey("count") ? action.getIntValue("count") : 1);
            select(entry, rows);
            done.put("rows", rows);
        } else if (action.containsKey("deleteRow")) {
            String entry = action.getString("deleteRow");
            int[] rows = action.containsKey("rows") ? action.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray()
                : new int[] {row == null ? model.getEntryCurrentRowIndex(entry) : row};
            select(entry, rows);
            model.deleteEntryRows(entry, rows);
            model.setEntryCurrentRowIndex(entry, Math.min(rows[0], model.getEntryRowCount(entry) - 1));
        } else if (action.containsKey("click")) {
            click(action, row, done);
        } else if (action.containsKey("operate")) {
            OperationResult result = operate(action.getString("operate"), OperateOption.create());
            done.put("result", Runner.print(result));
            done.put("stored", storedBill());
        } else if (action.containsKey("f7")) {
            f7(action.getString("f7"), row, action.get("value"), done);
        } else if (action.containsKey("confirm")) {
            confirm(action.getString("confirm"), MessageBoxResult.valueOf(action.getString("answer") == null ? "Yes"
                : action.getString("answer")));
        } else if (action.containsKey("closed")) {
            closed(action.getString("closed"), action.get("data"));
        } else if (action.containsKey("open")) {
            done.put("result", open(view, plugins, action.getString("open"), action.getJSONArray("actions")));
        } else if (action.containsKey("custom")) {
            CustomEventArgs custom = new CustomEventArgs(view, action.getString("custom"), action.getString("event"), action.getString("args"));
            plugins.forEach(plugin -> plugin.customEvent(custom));
        } else if (action.containsKey("tree")) {
            kd.bos.form.control.TreeView tree = view.getControl(action.getString("tree"));
            if (action.containsKey("check")) {
                tree.check(action.getJSONArray("check").toJavaList(String.class));
            }
            if (action.containsKey("node")) {
                tree.treeNodeClick(action.getString("parent"), action.getString("node"));
            }
        } else if (action.containsKey("rowClick")) {
            String entry = action.getString("rowClick");
            int[] rows = action.containsKey("rows") ? action.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray()
                : new int[] {row == null ? 0 : row};
            select(entry, rows);
            ((EntryGrid) view.getControl(entry)).rowClick(rows[rows.length - 1]);
        } else if (action.containsKey("tab")) {
            ((kd.bos.form.container.Tab) view.getControl(action.getString("tab"))).select(action.getString("select"));
        } else if (action.containsKey("search")) {
            ((kd.bos.form.control.Search) view.getControl(action.getString("search"))).enter(action.getString("text"));
        } else {
            throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /** A user's value for a field: the plug-ins may refuse it before it reaches the model. Whether it was taken. */
    private boolean set(String field, Object value, Integer row) {
        Control control = control(field);
        String entry = entryOf(field);
        if (entry != null && row != null) {
            select(entry, row);
        }
        int postRow = entry == null ? -1 : row != null ? row : model.getEntryCurrentRowIndex(entry);
        BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(control, value, postRow);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(post);
        }
        if (post.isCancel()) {
            return false;
        }
        if (entry == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, postRow);
        }
        return true;
    }

    private void click(JSONObject action, Integer row, Map<String, Object> done) {
        String key = action.getString("click");
        Control control = control(key);
        List<Object> listeners = view.getClickListeners(key);
        String entry = entryOf(key);
        if (entry != null && row != null) {
            select(entry, row);
        }
        if (!listeners.isEmpty() && action.getString("toolbar") == null) {
            for (Object plugin : listeners) {
                ((AbstractFormPlugin) plugin).click(new EventObject(control));
            }
            return;
        }
        EntryGrid grid = entry == null ? null : view.getControl(entry);
        if (grid != null && !grid.hyperClickListeners().isEmpty()) {
            int linkRow = row != null ? row : model.getEntryCurrentRowIndex(entry);
            for (HyperLinkClickListener listener : grid.hyperClickListeners()) {
                listener.hyperLinkClick(new HyperLinkClickEvent(grid, key, linkRow));
            }
            return;
        }
        String toolbar = action.getString("toolbar");
        String operation = action.getString("operate");
        List<AbstractFormPlugin> hearing = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (toolbar == null || view.itemClickListeners(toolbar).contains(plugin)) {
                hearing.add(plugin);
            }
        }
        Control bar = control(toolbar == null ? "tbmain" : toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, key, operation);
        for (AbstractFormPlugin plugin : hearing) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            done.put("cancelled", true);
            return;
        }
        for (AbstractFormPlugin plugin : hearing) {
            plugin.itemClick(new ItemClickEvent(bar, key, operation));
        }
        if (operation != null) {
            done.put("result", Runner.print(operate(operation, OperateOption.create())));
            done.put("stored", storedBill());
        }
    }

    /**
     * An operation run from the screen: beforeDoOperation (a plug-in may cancel: the result then fails with no
     * message), the operation through the operation host on the model's bill, afterDoOperation. A new bill saved
     * becomes the stored bill the screen edits. The screen's own operations act on the screen: refresh loads the
     * stored bill again (loadData, afterLoadData, beforeBindData, afterBindData), close closes it, copy shows a new
     * bill filled from it (as a list's copy: ViewOperations.copy); the entry
     * operations and conversions act as ViewOperations says (an action's "entry" and "target" name the entry and
     * the push's target).
     */
    public OperationResult operate(String key, OperateOption option) {
        view.getRequests().add("operation: " + key);
        AbstractOperate operate = operation(key);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        DynamicObject bill = model.getDataEntity();
        OperationResult result;
        if ("refresh".equals(key) || "close".equals(key) || "copy".equals(key)) {
            result = new OperationResult();
            result.setSuccess(true);
            if ("close".equals(key)) {
                userClose = true;
                view.close();
            } else if ("copy".equals(key)) {
                BillShowParameter copy = new BillShowParameter();
                copy.setFormId(parameter.getFormId());
                copy.setPkId(bill.getPkValue());
                cache(copy, ViewOperations.copy(bill));
                view.showForm(copy);
            } else if (bill.getPkValue() != null && Store.get(bill.getDataEntityType().getName(), bill.getPkValue()) != null) {
                model.reload(Store.load(bill.getDataEntityType().getName(), bill.getPkValue()));
                plugins.forEach(plugin -> plugin.loadData(new LoadDataEventArgs(model)));
                plugins.forEach(plugin -> plugin.afterLoadData(new EventObject(model)));
                plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(view)));
                plugins.forEach(plugin -> plugin.afterBindData(new EventObject(view)));
            }
        } else if (ViewOperations.entry(key, model, view, entryHint)) {
            result = new OperationResult();
            result.setSuccess(true);
        } else {
            result = ViewOperations.push(key, bill.getDataEntityType().getName(), new Object[] {bill.getPkValue()}, view, targetHint);
            result = result != null ? result : Operations.run(key, bill.getDataEntityType().getName(), new DynamicObject[] {bill}, option);
            Operations.showMade(view);
            if (!result.isSuccess()) {
                view.getRequests().add("failed: " + key + " " + Operations.errors(result));
            }
        }
        if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW
            && Store.get(bill.getDataEntityType().getName(), bill.getPkValue()) != null) {
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(bill.getPkValue());
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    /** The platform's operation of the key's kind: save, submit, submitandnew, push and pushandsave have their own. */
    private static AbstractOperate operation(String key) {
        switch (key) {
            case "save":
                return new Save(key);
            case "submit":
                return new Submit(key);
            case "submitandnew":
                return new SubmitAndNew(key);
            case "push":
                return new Push(key);
            case "pushandsave":
                return new PushAndSave(key);
            default:
                return new AbstractOperate(key) {
                };
        }
    }

    private Object storedBill() {
        DynamicObject bill = model.getDataEntity();
        Object pk = bill.getPkValue();
        return pk == null ? null : Runner.print(Store.get(bill.getDataEntityType().getName(), pk));
    }

    /** A base-data field's selection list: its listeners filter it; prints the filters and the ids it offers. */
    private void f7(String field, Integer row, Object pick, Map<String, Object> done) {
        Control control = control(field);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is not a base-data field of " + parameter.getFormId());
        }
        String entry = entryOf(field);
        if (entry != null && row != null) {
            select(entry, row);
        }
        int f7Row = entry == null ? -1 : row != null ? row : model.getEntryCurrentRowIndex(entry);
        DynamicObject owner = entry == null ? model.getDataEntity() : model.getEntryEntity(entry).get(f7Row);
        BasedataProp property = (BasedataProp) owner.getDynamicObjectType().getProperty(field);
        String baseEntity = property.getBaseEntityId(owner);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(baseEntity);
        list.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, list, f7Row);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).beforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            done.put("cancelled", true);
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        List<String> shown = new ArrayList<>();
        filters.forEach(filter -> shown.add(String.valueOf(filter)));
        done.put("entity", baseEntity);
        done.put("filters", shown);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject offered : Store.load(baseEntity, filters.toArray(new QFilter[0]), null)) {
            ids.add(offered.getPkValue());
        }
        done.put("offered", ids);
        if (pick != null) {
            Object id = Runner.plain(pick);
            boolean offered = ids.stream().anyMatch(offer -> String.valueOf(offer).equals(String.valueOf(id)));
            done.put("accepted", offered && set(field, id, entry == null ? null : f7Row));
        }
    }

    /** The user's answer to the confirmation asked with that call-back id (the last one asked where none is given). */
    private void confirm(String callBackId, MessageBoxResult answer) {
        FormView.Confirmation asked = null;
        for (FormView.Confirmation confirmation : view.getConfirmations()) {
            if (callBackId == null || callBackId.equals(confirmation.getCallBackId())) {
                asked = confirmation;
            }
        }
        if (asked == null) {
            throw new IllegalArgumentException("no confirmation asked with call back " + callBackId);
        }
        view.getRequests().add("answer: " + answer);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, asked.getCallBackId(), answer, asked.getCustomValue());
        Object target = asked.listener() == null ? null : asked.listener().getPlugin();
        for (AbstractFormPlugin plugin : plugins) {
            if (target == null || target == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** A form this screen showed has closed with the data: closedCallBack of its close call back. */
    private void closed(String actionId, Object data) {
        FormShowParameter shown = null;
        for (FormShowParameter form : view.getFormsShown()) {
            if (form.getCloseCallBack() != null && actionId.equals(form.getCloseCallBack().getActionId())) {
                shown = form;
            }
        }
        if (shown == null) {
            throw new IllegalArgumentException("no form shown with close call back " + actionId);
        }
        closedCallBack(plugins, shown.getCloseCallBack(), returned(shown, data));
    }

    /** The data a shown form returns ("yyyy-MM-dd" texts as dates, as in seeded data): for a list, its selected rows (ids, or {"id": id, "entryId": row id}). */
    @SuppressWarnings("unchecked")
    static Object returned(FormShowParameter shown, Object data) {
        Object returned = Runner.deep(data);
        if (returned instanceof Map) {
            ((Map<String, Object>) returned).replaceAll((key, value) -> value instanceof String ? Runner.plain(value) : value);
        }
        if (shown instanceof ListShowParameter && returned instanceof List) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object item : (List<?>) returned) {
                Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : item;
                ListSelectedRow selected = new ListSelectedRow(id);
                selected.setEntryPrimaryKeyValue(item instanceof Map ? ((Map<?, ?>) item).get("entryId") : null);
                DynamicObject picked = Store.get(((ListShowParameter) shown).getBillFormId(), id);
                selected.setBillNo(picked == null ? null : picked.getString("billno"));
                rows.add(selected);
            }
            returned = rows;
        }
        return returned;
    }

    /** closedCallBack to the plug-in of the close call back (an object, or the plug-ins of a class name); to all where none is it. */
    static void closedCallBack(List<? extends AbstractFormPlugin> plugins, CloseCallBack callBack, Object returned) {
        Object target = callBack.getPlugin();
        boolean any = plugins.stream().anyMatch(plugin -> target == plugin || plugin.getClass().getName().equals(target));
        ClosedCallBackEvent event = new ClosedCallBackEvent(callBack, callBack.getActionId(), returned);
        for (AbstractFormPlugin plugin : plugins) {
            if (!any || target == plugin || plugin.getClass().getName().equals(target)) {
                plugin.closedCallBack(event);
            }
        }
    }

    /**
     * Opens the form this screen showed last with that id, as a screen of its own, and takes its actions; where it
     * closed, its returned data goes to this screen's close call back. Prints the child screen.
     */
    static Map<String, Object> open(FormView view, List<? extends AbstractFormPlugin> plugins, String formId, JSONArray childActions) {
        FormShowParameter shown = null;
        for (FormShowParameter form : view.getFormsShown()) {
            if (formId.equals(form.getFormId())) {
                shown = form;
            }
        }
        if (shown == null) {
            throw new IllegalArgumentException(view.getFormShowParameter().getFormId() + " showed no form " + formId);
        }
        ScreenHost child = open(shown);
        child.act(childActions);
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("actions", child.actions);
        printed.put("view", child.print());
        if (child.view.isClosed() && child.cancelMessage == null && shown.getCloseCallBack() != null) {
            closedCallBack(plugins, shown.getCloseCallBack(), child.view.getReturnedData());
        }
        return printed;
    }

    private Control control(String key) {
        Control control = key == null ? null : view.getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(view);
        }
        return control;
    }

    /** The entry whose rows hold the field (the entry the action names where no type knows it); null for a head field. */
    private String entryOf(String field) {
        DynamicObject bill = model.getDataEntity();
        if (field == null || bill.getDynamicObjectType().getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return entryHint;
    }

    /** The user picks rows of the entry's grid: the last gets the focus. */
    private void select(String entry, int... rows) {
        EntryGrid grid = view.getControl(entry);
        if (grid != null) {
            grid.select(rows);
        }
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
        }
    }

    /** What the screen shows: its status, the bill, and what the plug-ins asked of the view. */
    public Map<String, Object> print() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("form", parameter.getFormId());
        if (cancelMessage != null) {
            map.put("cancelled", cancelMessage);
            return map;
        }
        map.put("status", String.valueOf(parameter.getStatus()));
        map.put("data", Runner.print(model.getDataEntity()));
        map.put("visible", view.getVisible());
        map.put("enabled", view.getEnabled());
        map.put("requests", view.getRequests());
        List<Object> confirmations = new ArrayList<>();
        for (FormView.Confirmation confirmation : view.getConfirmations()) {
            Map<String, Object> asked = new LinkedHashMap<>();
            asked.put("message", confirmation.getMessage());
            asked.put("callBackId", confirmation.getCallBackId());
            asked.put("customValue", confirmation.getCustomValue());
            confirmations.add(asked);
        }
        map.put("confirmations", confirmations);
        List<Object> forms = new ArrayList<>();
        for (FormShowParameter form : view.getFormsShown()) {
            forms.add(printForm(form));
        }
        map.put("forms", forms);
        Map<String, Object> controls = new LinkedHashMap<>();
        view.getControls().forEach((key, control) -> {
            // A grid shows its selection; its column fields show as controls of their own.
            Object printed = control instanceof EntryGrid
                ? Map.of("selectRows", Runner.print(((EntryGrid) control).getSelectRows())) : Runner.print(control);
            if (printed instanceof Map && ((Map<?, ?>) printed).values().stream().anyMatch(ScreenHost::shows)) {
                controls.put(key, printed);
            }
        });
        map.put("controls", controls);
        map.put("pageCache", view.pageCache());
        if (view.isClosed()) {
            map.put("closed", true);
            map.put("returned", Runner.print(view.getReturnedData()));
        }
        return map;
    }

    /** A control's state worth showing: set, not empty. */
    private static boolean shows(Object value) {
        return value != null && !(value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty())
            && !(value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    private static Map<String, Object> printForm(FormShowParameter form) {
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("formId", form.getFormId());
        if (form instanceof BillShowParameter) {
            printed.put("pkId", Runner.print(((BillShowParameter) form).getPkId()));
        }
        if (form instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) form;
            printed.put("billFormId", list.getBillFormId());
            List<String> filters = new ArrayList<>();
            list.getListFilterParameter().getQFilters().forEach(filter -> filters.add(String.valueOf(filter)));
            if (list.getListFilterParameter().getFilter() != null) {
                filters.add(String.valueOf(list.getListFilterParameter().getFilter()));
            }
            printed.put("filters", filters);
        }
        printed.put("status", String.valueOf(form.getStatus()));
        printed.put("caption", form.getCaption());
        printed.put("showType", String.valueOf(form.getOpenStyle().getShowType()));
        printed.put("customParams", Runner.print(form.getCustomParams()));
        if (CACHED.containsKey(form)) {
            printed.put("data", Runner.print(CACHED.get(form)));
        }
        printed.put("closeCallBack", form.getCloseCallBack() == null ? null : form.getCloseCallBack().getActionId());
        return printed;
    }
}
