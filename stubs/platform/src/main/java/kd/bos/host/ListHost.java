// The host's lists with their plug-ins: opens the list of a bill form with every plug-in registered for it ("list.<billFormId>=class[,class...]" in the parts' plugins.properties), fires their filter and data events, shows the stored bills that pass the filters and takes a scenario's actions on the selected rows as a user would.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Opening fires, plug-in by plug-in in their order: initialize, registerListener, preOpenForm (a cancel stops the
 * opening with its message), afterCreateNewData, filterContainerInit (the filter panel's common columns: one per
 * field the step's "filterColumns" names, default "org.id" and "billstatus"), beforeBindData, afterBindData,
 * beforeCreateListColumns (a column per head field of the entity; amounts are decimal columns), then the rows are
 * loaded: setFilter (its filters: the show parameters' list filters; the filter panel's values, else its columns'
 * default values, are added after it), beforeCreateListDataProvider (a plug-in's provider, else the store's bills of the entity), and the rows
 * the provider gives. The step: {"list": billFormId, "params": {...}, "filters": [[field, op, value], ...],
 * "filterColumns": [...], "actions": [...]}. Actions:
 * <ul>
 * <li>{"select": [id or {"id": id, "entryId": row id}, ...]}: the user selects those rows of the list (the last
 * gets the focus);</li>
 * <li>{"filter": {field: value or [values], ...}}: the filter panel's values; filterContainerSearchClick with them
 * ("customfilter"), then the list loads its rows again;</li>
 * <li>{"click": key, "operate": op}: click for a control plug-ins listen to, else beforeItemClick and itemClick of
 * the toolbar item, then its operation;</li>
 * <li>{"operate": key, "target": t}: beforeDoOperation, the operation through the operation host on the selected
 * bills (new shows a new bill, copy a new bill filled from the first selected one, shown with its id, and a conversion runs as
 * ViewOperations says, to the target named for push), afterDoOperation; the list loads its rows again;</li>
 * <li>{"hyperlink": {"field": f, "id": id}}: billListHyperLinkClick on that row; unless a plug-in took it the
 * list shows the row's bill (beforeShowBill first);</li>
 * <li>{"show": id} (a double click on a row: listRowDoubleClick, which may cancel it) or {"show": null} (new):
 * beforeShowBill, then the bill shown;</li>
 * <li>{"f7": field}: filterContainerBeforeF7Select of the filter panel's column on that field; prints the filters
 * the plug-ins add to its selection list;</li>
 * <li>{"confirm": callBackId, "answer": "Yes"}, {"closed": actionId, "data": ...} and {"open": formId, "actions": [...]}:
 * as on a screen.</li>
 * </ul>
 * Prints each action's outcome and the list: its columns, rows (each cell as packageData gives it), filters and order, and what the plug-ins asked of
 * the view (visible fields, requests, confirmations, forms shown).
 */
public class ListHost {

    private final ListShowParameter parameter;
    private final ListView view;
    private final List<AbstractListPlugin> plugins = new ArrayList<>();
    private final FilterContainerInitEvent filterPanel = new FilterContainerInitEvent();
    private final Map<String, Object> panelValues = new LinkedHashMap<>();
    /** The panel's filters as last loaded: field to value(s). */
    private final Map<String, Object> chosen = new LinkedHashMap<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<String> filters = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private String orderBy;
    private String cancelMessage;
    /** The target an action names for a push (the user's pick in the platform's push dialog). */
    private String targetHint;

    /** The runner's list step. */
    static Map<String, Object> step(JSONObject step) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", step.getString("list"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(step.getString("list"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((name, value) -> parameter.setCustomParam(name, Runner.deep(value)));
        }
        JSONArray given = step.getJSONArray("filters");
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONArray filter = given.getJSONArray(i);
            parameter.getListFilterParameter().getQFilters().add(new QFilter(filter.getString(0), filter.getString(1),
                Runner.plain(Runner.deep(filter.get(2)))));
        }
        JSONArray columns = step.getJSONArray("filterColumns");
        List<String> filterColumns = new ArrayList<>();
        if (columns == null) {
            filterColumns.add("org.id");
            filterColumns.add("billstatus");
        } else {
            columns.forEach(column -> filterColumns.add(String.valueOf(column)));
        }
        ListHost list = new ListHost(parameter);
        list.start(filterColumns);
        list.act(step.getJSONArray("actions"));
        result.put("actions", list.actions);
        result.put("result", list.print());
        return result;
    }

    private ListHost(ListShowParameter parameter) {
        this.parameter = parameter;
        view = new ListView(parameter);
        view.setHost(this);
        Screens.addControls(parameter.getBillFormId(), view);
        for (Object plugin : Registry.create("list." + parameter.getBillFormId())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            listPlugin.setView(view);
            plugins.add(listPlugin);
        }
    }

    private void start(List<String> filterColumns) {
        plugins.forEach(AbstractListPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(view)));
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(parameter);
        for (AbstractListPlugin plugin : plugins) {
            plugin.preOpenForm(open);
        }
        if (open.isCancel()) {
            cancelMessage = open.getCancelMessage() == null ? "" : open.getCancelMessage();
            view.close();
            return;
        }
        plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        for (String field : filterColumns) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setKey(field);
            column.setFieldName(field);
            column.setCaption(new LocaleString(field));
            filterPanel.getCommonFilterColumns().add(column);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterPanel);
        plugins.forEach(plugin -> plugin.filterContainerInit(init));
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(view)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(view)));
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getBillFormId());
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                columns.add(java.math.BigDecimal.class.equals(property.getPropertyType())
                    ? new DecimalListColumn(property.getName()) : new ListColumn(property.getName()));
            }
        }
        BeforeCreateListColumnsArgs createColumns = new BeforeCreateListColumnsArgs(view, columns);
        plugins.forEach(plugin -> plugin.beforeCreateListColumns(createColumns));
        load();
    }

    /** The list reads its rows: setFilter, its data provider, and the rows that pass. */
    public void load() {
        List<QFilter> given = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            given.add(parameter.getListFilterParameter().getFilter());
        }
        SetFilterEvent setFilter = new SetFilterEvent(view, given, null);
        plugins.forEach(plugin -> plugin.setFilter(setFilter));
        // The filter panel's values (its columns' defaults until the user filters) come on top of the plug-ins' filters;
        // a column on a base-data field's name or number holds the ids picked.
        List<QFilter> panel = new ArrayList<>();
        chosen.clear();
        for (FilterColumn column : filterPanel.getCommonFilterColumns()) {
            Object value = panelValues.get(column.getFieldName());
            if (value == null && !column.getDefaultValues().isEmpty()) {
                value = column.getDefaultValues();
            }
            if (value != null) {
                chosen.put(panelField(column.getFieldName()), value);
            }
        }
        panelValues.forEach((field, value) -> {
            if (filterPanel.getCommonFilterColumns().stream().noneMatch(column -> field.equals(column.getFieldName()))) {
                chosen.put(panelField(field), value);
            }
        });
        chosen.forEach((field, value) -> panel.add(new QFilter(field, value instanceof List ? "in" : "=", value)));
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(panel);
        all.addAll(setFilter.getCustomQFilters());
        if (setFilter.getMainOrgQFilter() != null) {
            all.add(setFilter.getMainOrgQFilter());
        }
        orderBy = setFilter.getOrderBy();
        filters.clear();
        all.forEach(filter -> filters.add(String.valueOf(filter)));
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(view);
        plugins.forEach(plugin -> plugin.beforeCreateListDataProvider(create));
        ListDataProvider provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
        provider.setQuery(parameter.getBillFormId(), all.toArray(new QFilter[0]), orderBy);
        rows.clear();
        rows.addAll(provider.getData(0, -1));
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPkValue()));
        ((BillList) view.getControl("billlistap")).setRowIds(ids);
    }

    /** A base-data field's name or number on the filter panel stands for the field's ids. */
    private String panelField(String field) {
        String base = field.endsWith(".name") || field.endsWith(".number") ? field.substring(0, field.lastIndexOf('.')) : null;
        return base != null && EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getProperty(base) instanceof BasedataProp
            ? base + ".id" : field;
    }

    /** The main orgs chosen in the filter panel (by the user, else its column's defaults). */
    public List<Long> mainOrgIds() {
        Object value = chosen.get(EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getMainOrg() + ".id");
        List<Long> ids = new ArrayList<>();
        for (Object id : value == null ? List.of() : value instanceof List ? (List<?>) value : List.of(value)) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        return ids;
    }

    /** Takes the scenario's actions in turn; a plug-in's exception shows as that action's error. */
    private void act(JSONArray steps) {
        for (int i = 0; steps != null && cancelMessage == null && i < steps.size(); i++) {
            JSONObject action = steps.getJSONObject(i);
            Map<String, Object> done = new LinkedHashMap<>(action);
            done.remove("actions");
            try {
                act(action, done);
            } catch (RuntimeException e) {
                done.put("error", Imports.message(e));
            }
            actions.add(done);
        }
    }

    private void act(JSONObject action, Map<String, Object> done) {
        targetHint = action.getString("target");
        if (action.containsKey("select")) {
            select(action.getJSONArray("select"));
        } else if (action.containsKey("filter")) {
            panelValues.clear();
            action.getJSONObject("filter").forEach((field, value) -> panelValues.put(field, Runner.plain(Runner.deep(value))));
            List<Object> custom = new ArrayList<>();
            panelValues.forEach((field, value) -> {
                Map<String, List<Object>> item = new LinkedHashMap<>();
                item.put("FieldName", new ArrayList<>(List.of(field)));
                item.put("Value", value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>(List.of(value)));
                custom.add(item);
            });
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("customfilter", custom);
            values.put("schemefilter", new ArrayList<>());
            FilterContainerSearchClickArgs search = new FilterContainerSearchClickArgs(new SearchClickEvent(view, values));
            plugins.forEach(plugin -> plugin.filterContainerSearchClick(search));
            load();
        } else if (action.containsKey("click")) {
            String key = action.getString("click");
            String operation = action.getString("operate");
            List<Object> listeners = view.getClickListeners(key);
            if (!listeners.isEmpty()) {
                Control control = view.getControl(key) != null ? view.getControl(key) : new Control();
                control.setKey(key);
                control.setView(view);
                listeners.forEach(plugin -> ((AbstractListPlugin) plugin).click(new EventObject(control)));
                return;
            }
            Control bar = view.getControl("toolbarap") != null ? view.getControl("toolbarap") : new Control();
            bar.setKey("toolbarap");
            bar.setView(view);
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, key, operation);
            plugins.forEach(plugin -> plugin.beforeItemClick(before));
            if (before.isCancel()) {
                done.put("cancelled", true);
                return;
            }
            plugins.forEach(plugin -> plugin.itemClick(new ItemClickEvent(bar, key, operation)));
            if (operation != null) {
                done.put("result", Runner.print(operate(operation, OperateOption.create())));
            }
        } else if (action.containsKey("operate")) {
            done.put("result", Runner.print(operate(action.getString("operate"), OperateOption.create())));
        } else if (action.containsKey("hyperlink")) {
            JSONObject link = action.getJSONObject("hyperlink");
            Object id = Runner.plain(link.get("id"));
            int row = focus(id);
            BillList list = view.getControl("billlistap");
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, link.getString("field"), row));
            plugins.forEach(plugin -> plugin.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(id);
            }
        } else if (action.containsKey("show")) {
            Object id = Runner.plain(action.get("show"));
            if (id != null) {
                focus(id);
                ListRowClickEvent click = new ListRowClickEvent(view, id);
                plugins.forEach(plugin -> plugin.listRowDoubleClick(click));
                if (click.isCancel()) {
                    done.put("cancelled", true);
                    return;
                }
            }
            showBill(id);
        } else if (action.containsKey("f7")) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, action.getString("f7"));
            plugins.forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
            List<String> added = new ArrayList<>();
            event.getQfilters().forEach(filter -> added.add(String.valueOf(filter)));
            done.put("filters", added);
        } else if (action.containsKey("confirm")) {
            confirm(action.getString("confirm"), MessageBoxResult.valueOf(action.getString("answer") == null ? "Yes"
                : action.getString("answer")));
        } else if (action.containsKey("closed")) {
            closed(action.getString("closed"), action.get("data"));
        } else if (action.containsKey("open")) {
            done.put("result", ScreenHost.open(view, plugins, action.getString("open"), action.getJSONArray("actions")));
        } else {
            throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /** The user selects rows of the list by bill id (or {"id": id, "entryId": row id}); the last gets the focus. */
    private void select(JSONArray picked) {
        BillList list = view.getControl("billlistap");
        list.getSelectedRows().clear();
        for (Object item : picked) {
            Object id = Runner.plain(item instanceof Map ? ((Map<?, ?>) item).get("id") : item);
            ListSelectedRow selected = new ListSelectedRow(id);
            if (item instanceof Map) {
                selected.setEntryPrimaryKeyValue(Runner.plain(((Map<?, ?>) item).get("entryId")));
            }
            int index = indexOf(id);
            selected.setRowKey(index);
            DynamicObject row = index < 0 ? Store.get(parameter.getBillFormId(), id) : rows.get(index);
            if (row != null) {
                selected.setBillNo(row.getString("billno"));
                selected.setBillStatus(row.getString("billstatus"));
                String mainOrg = EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getMainOrg();
                Object org = mainOrg == null ? null : row.get(mainOrg);
                if (org instanceof DynamicObject) {
                    selected.setMainOrgId(((DynamicObject) org).getLong("id"));
                }
            }
            list.getSelectedRows().add(selected);
            list.setFocusRowPkId(id);
        }
    }

    private int indexOf(Object id) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }

    private int focus(Object id) {
        ((BillList) view.getControl("billlistap")).setFocusRowPkId(id);
        return indexOf(id);
    }

    /** The list opens a bill (a new one where id is null): beforeShowBill, then the bill shown. */
    private BillShowParameter showBill(Object id) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(parameter.getBillFormId());
        bill.setPkId(id);
        bill.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, bill);
        plugins.forEach(plugin -> plugin.beforeShowBill(event));
        view.showForm(bill);
        return bill;
    }

    /**
     * An operation from the list on its selected bills: beforeDoOperation (a plug-in may cancel: the result then
     * fails with no message), the operation through the operation host, afterDoOperation; the list then loads its
     * rows again. The list's own refresh only loads them.
     */
    public OperationResult operate(String key, OperateOption option) {
        view.getRequests().add("operation: " + key);
        FormOperate operate = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        Object[] pks = ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if ("refresh".equals(key) || "new".equals(key) || "copy".equals(key) && pks.length > 0) {
            result = new OperationResult();
            result.setSuccess(true);
            if (!"refresh".equals(key)) {
                BillShowParameter bill = showBill(null);
                if ("copy".equals(key)) {
                    bill.setPkId(pks[0]);
                    ScreenHost.cache(bill, ViewOperations.copy(Store.load(parameter.getBillFormId(), pks[0])));
                }
            }
        } else {
            result = ViewOperations.push(key, parameter.getBillFormId(), pks, view, targetHint);
            result = result != null ? result : Operations.run(key, parameter.getBillFormId(),
                Operations.load(parameter.getBillFormId(), pks), operate.getOption());
            Operations.showMade(view);
            if (!result.isSuccess()) {
                view.getRequests().add("failed: " + key + " " + Operations.errors(result));
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        load();
        return result;
    }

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
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, asked.getCallBackId(), answer, asked.getCustomValue());
        Object target = asked.listener() == null ? null : asked.listener().getPlugin();
        plugins.stream().filter(plugin -> target == null || target == plugin).forEach(plugin -> plugin.confirmCallBack(event));
    }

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
        ScreenHost.closedCallBack(plugins, shown.getCloseCallBack(), ScreenHost.returned(shown, data));
    }

    /** What the list shows. */
    private Map<String, Object> print() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("billFormId", parameter.getBillFormId());
        if (cancelMessage != null) {
            map.put("cancelled", cancelMessage);
            return map;
        }
        List<String> shownColumns = new ArrayList<>();
        columns.forEach(column -> shownColumns.add(String.valueOf(column)));
        map.put("columns", shownColumns);
        List<String> panel = new ArrayList<>();
        filterPanel.getCommonFilterColumns().forEach(column -> panel.add(column.getFieldName()
            + (column.getDefaultValues().isEmpty() ? "" : "=" + column.getDefaultValues())));
        map.put("filterColumns", panel);
        map.put("filters", filters);
        map.put("orderBy", orderBy);
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> printed = new LinkedHashMap<>();
            printed.put("id", Runner.print(row.getPkValue()));
            // The columns' values; a provider's rows of another type show all their values.
            List<String> keys = new ArrayList<>();
            boolean ownType = row.getDataEntityType().getName().equals(parameter.getBillFormId());
            if (ownType) {
                columns.forEach(column -> keys.add(column.getListFieldKey()));
            } else {
                row.getDataEntityType().getProperties().forEach(property -> keys.add(property.getName()));
            }
            for (String key : keys) {
                Object value = row.getDataEntityType().getProperties().containsKey(key) ? row.get(key) : null;
                if (ownType) {
                    // The plug-ins may give the text a cell shows.
                    PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key), row, value);
                    plugins.forEach(plugin -> plugin.packageData(cell));
                    value = cell.getFormatValue() != null ? cell.getFormatValue() : value;
                }
                if (value != null && !"id".equals(key)) {
                    printed.put(key, value instanceof DynamicObject
                        ? Runner.print(((DynamicObject) value).getPkValue()) : Runner.print(value));
                }
            }
            shown.add(printed);
        }
        map.put("rows", shown);
        map.put("visible", view.getVisible());
        map.put("requests", view.getRequests());
        List<Object> confirmations = new ArrayList<>();
        view.getConfirmations().forEach(confirmation -> confirmations.add(confirmation.getMessage()));
        map.put("confirmations", confirmations);
        List<Object> forms = new ArrayList<>();
        for (FormShowParameter form : view.getFormsShown()) {
            Map<String, Object> printed = new LinkedHashMap<>();
            printed.put("formId", form.getFormId());
            if (form instanceof BillShowParameter) {
                printed.put("pkId", Runner.print(((BillShowParameter) form).getPkId()));
            }
            if (form instanceof ListShowParameter) {
                printed.put("billFormId", ((ListShowParameter) form).getBillFormId());
                QFilter filter = ((ListShowParameter) form).getListFilterParameter().getFilter();
                printed.put("filter", filter == null ? null : String.valueOf(filter));
            }
            printed.put("status", String.valueOf(form.getStatus()));
            printed.put("caption", form.getCaption());
            printed.put("showType", String.valueOf(form.getOpenStyle().getShowType()));
            printed.put("customParams", Runner.print(form.getCustomParams()));
            if (ScreenHost.CACHED.containsKey(form)) {
                printed.put("data", Runner.print(ScreenHost.CACHED.get(form)));
            }
            forms.add(printed);
        }
        map.put("forms", forms);
        map.put("pageCache", view.pageCache());
        return map;
    }
}
