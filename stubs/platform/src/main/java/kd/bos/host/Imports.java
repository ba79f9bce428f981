// The host's import: takes rows of bills into an entity as the platform's import does, through the import
// plug-ins that the parts' plugins.properties register for it ("import.<entity>=class[,class]", or
// "import.<entity>.<template>=..." for a second set of plug-ins on the same entity, as an import template
// chooses them). A registered class is one of: the platform's per-bill import plug-in (IImportPlugin: its
// beforeImportData may refuse a bill), the batch import plug-in (BatchImportPlugin: checks the batch and
// saves it; the platform's own when none is registered), or a hook on the bill's model (a form plug-in, or
// a class made with the bill's view or model and its page cache) whose import events fire while the bill
// is built: initImportData, beforeImportData (the row's data), then the data are set on the bill, then
// afterImportData (IAfterImportDataExt's afterImportData(e, model) where the hook is that extension).
// Each bill is saved through the entity's "save" operation. Row values: an object {"number"|"name"|"id": ..}
// is a reference, resolved in the entity that the entities.properties file names for the field
// ("ref:<entity>"); "yyyy-MM-dd" texts are dates; numbers become the field's type, else decimals, ids
// (keys ending in "id") longs; a list of objects is an entry. Option "importtype" "override" updates the
// bill found by "_pkid_" or by the option's "KeyFields" (default billno), entry rows by "entry_id".
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;

public class Imports {

    /** The model hooks of the import running now, made anew on each bill. */
    private static final ThreadLocal<List<Class<?>>> HOOKS = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Imports the rows (one bill each) under the registered key ("entity" or "entity.template") with
     * the options; the log ("row": the bill's sheet row from 1, 0 for the whole import; "message";
     * "failed") and the bills stored.
     */
    public static Map<String, Object> run(String key, List<?> rows, Map<String, Object> option) {
        String entity = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        List<IImportPlugin> checks = new ArrayList<>();
        BatchImportPlugin batch = null;
        List<Class<?>> hooks = new ArrayList<>();
        for (String name : Registry.classes("import." + key)) {
            Class<?> type = TypesContainer.getOrRegister(name);
            if (IImportPlugin.class.isAssignableFrom(type)) {
                checks.add(TypesContainer.createInstance(name));
            } else if (BatchImportPlugin.class.isAssignableFrom(type)) {
                batch = TypesContainer.createInstance(name);
            } else {
                hooks.add(type);
            }
        }
        if (batch == null) {
            batch = new BatchImportPlugin();
        }
        Map<String, Object> options = option == null ? new LinkedHashMap<>() : option;
        batch.setContext(new ImportContext(entity, options));
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = JSON.parseObject(JSON.toJSONString(rows.get(i)), Feature.OrderedField);
            if (passes(checks, data, options, logger, i + 1)) {
                bills.add(new ImportBillData(data, i + 1));
            }
        }
        ApiResult saved;
        HOOKS.set(hooks);
        try {
            saved = batch.importBills(bills, logger);
        } catch (RuntimeException e) {
            logger.log(0, message(e)).fail();
            saved = new ApiResult();
        } finally {
            HOOKS.remove();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> log = new ArrayList<>();
        for (ImportLogger.ImportLog entry : logger.getLogs()) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("row", entry.getRow());
            line.put("message", entry.getMessage());
            line.put("failed", entry.isFailed());
            log.add(line);
        }
        result.put("log", log);
        List<Object> stored = new ArrayList<>();
        if (saved.getData() instanceof List) {
            for (Object id : (List<?>) saved.getData()) {
                stored.add(Runner.print(Store.load(entity, id)));
            }
        }
        result.put("stored", stored);
        return result;
    }

    /** The per-bill import plug-ins in turn; the first that refuses the bill logs why. */
    private static boolean passes(List<IImportPlugin> checks, JSONObject data, Map<String, Object> option,
                                  ImportLogger logger, int row) {
        for (IImportPlugin check : checks) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean passed = check.beforeImportData(data, option, logs);
            if (!passed && logs.isEmpty()) {
                logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("%s refused the bill.", "Imports_0",
                    "bos-host", check.getClass().getSimpleName())));
            }
            logger.addAll(row, logs, !passed);
            if (!passed) {
                return false;
            }
        }
        return true;
    }

    /**
     * The platform's save of an import batch: each bill built from its data and saved through the
     * entity's save operation; what fails is logged on the bill's row. The result's data are the
     * ids saved; success when every bill was saved.
     */
    public static ApiResult save(ImportContext context, List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = context.getEntityName();
        List<Object> ids = new ArrayList<>();
        boolean all = true;
        for (ImportBillData rowdata : rowdatas) {
            try {
                DynamicObject bill = build(context, rowdata.getData());
                OperationResult result = OperationServiceHelper.executeOperate("save", entity,
                    new DynamicObject[] {bill}, OperateOption.create());
                if (result.isSuccess()) {
                    ids.add(bill.getPkValue());
                } else {
                    all = false;
                    for (OperateInfo info : result.getAllErrorInfo()) {
                        logger.log(rowdata.getStartIndex(), info.getMessage()).fail();
                    }
                    if (result.getAllErrorInfo().isEmpty()) {
                        logger.log(rowdata.getStartIndex(), result.getMessage()).fail();
                    }
                }
            } catch (RuntimeException e) {
                all = false;
                logger.log(rowdata.getStartIndex(), message(e)).fail();
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(all);
        result.setData(ids);
        return result;
    }

    /** The bill of one row: new, or the one it overrides; the model hooks' events around setting its data. */
    private static DynamicObject build(ImportContext context, JSONObject data) {
        String entity = context.getEntityName();
        Map<String, Object> option = context.getOption();
        DynamicObject bill = "override".equals(option.get("importtype")) ? overridden(entity, data, option)
            : new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        BillModel model = new BillModel(bill);
        model.setFromImport(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        BillView view = new BillView(parameter, model);
        List<Object> hooks = new ArrayList<>();
        for (Class<?> type : HOOKS.get()) {
            hooks.add(hook(type, view));
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, option);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, data, option);
        for (Object hook : hooks) {
            fire(hook, "initImportData", init);
        }
        for (Object hook : hooks) {
            fire(hook, "beforeImportData", before);
        }
        fill(bill, data);
        ImportDataEventArgs after = new ImportDataEventArgs(model, data, option);
        for (Object hook : hooks) {
            if (hook instanceof IAfterImportDataExt) {
                ((IAfterImportDataExt) hook).afterImportData(after, model);
            } else {
                fire(hook, "afterImportData", after);
            }
        }
        model.setFromImport(false);
        return bill;
    }

    /** A model hook on the bill's view: a form plug-in, or made with the view (else the model) and its page cache. */
    private static Object hook(Class<?> type, BillView view) {
        try {
            if (AbstractFormPlugin.class.isAssignableFrom(type)) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) type.getConstructor().newInstance();
                plugin.setView(view);
                return plugin;
            }
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 2 && parameters[0] == IFormView.class && parameters[1] == IPageCache.class) {
                    return constructor.newInstance(view, view.getPageCache());
                }
            }
            return type.getConstructor(IDataModel.class, IPageCache.class).newInstance(view.getModel(),
                view.getPageCache());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " is no import plug-in", e);
        }
    }

    private static void fire(Object hook, String event, Object args) {
        Method method;
        try {
            method = hook.getClass().getMethod(event, args.getClass());
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            method.invoke(hook, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored bill an override row names by "_pkid_", else by the option's key fields. */
    private static DynamicObject overridden(String entity, JSONObject data, Map<String, Object> option) {
        Object pk = data.get("_pkid_");
        if (pk != null) {
            DynamicObject bill = Store.load(entity, Long.valueOf(pk.toString()));
            if (bill != null) {
                return bill;
            }
        }
        Object keys = option.get("KeyFields");
        QFilter filter = null;
        for (String field : (keys == null ? "billno" : keys.toString()).split(",")) {
            if (!field.trim().isEmpty()) {
                QFilter one = new QFilter(field.trim(), "=", data.get(field.trim()));
                filter = filter == null ? one : filter.and(one);
            }
        }
        List<DynamicObject> found = filter == null ? new ArrayList<>()
            : Store.load(entity, new QFilter[] {filter}, null);
        if (found.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("No single %1$s to override by %2$s.", "Imports_1", "bos-host",
                entity, keys == null ? "billno" : keys));
        }
        return found.get(0);
    }

    /** Sets the row's values on the object: references resolved, entries row by row. */
    private static void fill(DynamicObject object, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            String name = value.getKey();
            if (name.startsWith("_") || "entry_id".equals(name)) {
                continue;
            }
            if (value.getValue() instanceof JSONArray && rows((JSONArray) value.getValue())) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value.getValue()) {
                    fill(entryRow(entry, (JSONObject) row), (JSONObject) row);
                }
            } else {
                object.set(name, value(object, data, name, value.getValue()));
            }
        }
    }

    private static boolean rows(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject;
    }

    /** The entry row a row's "entry_id" (or "id") names, else a new one. */
    private static DynamicObject entryRow(DynamicObjectCollection entry, JSONObject row) {
        Object id = row.get("entry_id") != null ? row.get("entry_id") : row.get("id");
        for (DynamicObject existing : entry) {
            if (id != null && String.valueOf(existing.getPkValue()).equals(id.toString())) {
                return existing;
            }
        }
        return entry.addNew();
    }

    /** A row's value as the field keeps it. */
    private static Object value(DynamicObject object, JSONObject data, String name, Object value) {
        IDataEntityProperty property = object.getDynamicObjectType().getProperty(name);
        if (value instanceof JSONObject) {
            if (!(property instanceof BasedataProp)) {
                throw new IllegalStateException("no referenced entity known for " + object.getDynamicObjectType().getName()
                    + "." + name + ": name it in an entities.properties file (ref:<entity>)");
            }
            String entity = ((BasedataProp) property).getBaseEntityId();
            if (entity.startsWith("@")) {
                String field = entity.substring(1);
                entity = data.getString(field) != null ? data.getString(field) : object.getString(field);
            }
            return reference(entity, name, (JSONObject) value);
        }
        Class<?> type = property == null ? null : property.getPropertyType();
        if (value instanceof Number) {
            if (type == BigDecimal.class || type == null && !name.endsWith("id")) {
                return DynamicObject.toBigDecimal(value);
            }
            if (type == Boolean.class) {
                return ((Number) value).intValue() != 0;
            }
            if (type == String.class) {
                return value.toString();
            }
            return ((Number) value).longValue();
        }
        if (type == Boolean.class && value instanceof String) {
            return "1".equals(value) || Boolean.parseBoolean((String) value);
        }
        if (type == BigDecimal.class && value instanceof String) {
            return DynamicObject.toBigDecimal(value);
        }
        return Runner.plain(value);
    }

    /** The stored object a reference names by id, number or name (both must match where both are given). */
    private static DynamicObject reference(String entity, String field, JSONObject value) {
        if (value.get("id") != null) {
            DynamicObject found = Store.load(entity, Long.valueOf(value.get("id").toString()));
            if (found == null) {
                throw new KDBizException(ResManager.loadKDString("%1$s: no %2$s with id %3$s.", "Imports_2", "bos-host",
                    field, entity, value.get("id")));
            }
            return found;
        }
        QFilter filter = null;
        for (String key : new String[] {"number", "name"}) {
            if (value.getString(key) != null && !value.getString(key).isEmpty()) {
                QFilter one = new QFilter(key, "=", value.getString(key));
                filter = filter == null ? one : filter.and(one);
            }
        }
        if (filter == null) {
            return null;
        }
        List<DynamicObject> found = Store.load(entity, new QFilter[] {filter}, null);
        if (found.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("%1$s: no %2$s numbered %3$s.", "Imports_3", "bos-host",
                field, entity, value.getString("number") != null ? value.getString("number") : value.getString("name")));
        }
        return found.get(0);
    }

    /** The message of an exception, or of the first cause that has one, else its name. */
    static String message(RuntimeException e) {
        Throwable cause = e;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
}
