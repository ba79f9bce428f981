// The host's start: reads a scenario file (current user and org, data to seed, links, SQL, steps),
// runs each step as the platform would and prints each step's result as one line of JSON.
package kd.bos.host;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Runner {

    /** The views that a step's arguments opened, printed with the step's result. */
    static final ThreadLocal<List<FormView>> VIEWS = ThreadLocal.withInitial(ArrayList::new);

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: start SCENARIO.json");
            System.exit(2);
        }
        String scenario = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (Object result : run(scenario)) {
            // A service's own result objects may hold data objects: those print by their values too.
            com.alibaba.fastjson.serializer.ValueFilter objects = (owner, name, value) ->
                value instanceof DynamicObject ? print(value) : value;
            System.out.println(JSON.toJSONString(result, objects, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString));
        }
    }

    /** Runs a scenario on a fresh store; one result per step. */
    public static List<Map<String, Object>> run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        Store.clear();
        Links.clear();
        RequestContext context = RequestContext.get();
        context.setCurrUserId(scenario.getLongValue("user"));
        context.setOrgId(scenario.getLongValue("org"));
        seed(scenario.getJSONObject("data"));
        JSONArray links = scenario.getJSONArray("links");
        for (int i = 0; links != null && i < links.size(); i++) {
            JSONObject link = links.getJSONObject(i);
            Links.add(new Links.Link(link.getString("source"), link.getLongValue("sourceId"),
                link.getLongValue("sourceEntryId"), link.getString("target"), link.getLongValue("targetId"),
                link.getLongValue("targetEntryId")));
        }
        invoiceCloud(scenario.getJSONArray("invoices"));
        JSONArray sql = scenario.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(null, sql.getString(i));
        }
        List<Map<String, Object>> results = new ArrayList<>();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("step", i + 1);
            try {
                result.putAll(Steps.run(step));
            } catch (RuntimeException e) {
                result.put("error", Imports.message(e));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Starts the invoice-cloud stand-in (kept beside the AR/AP module stand-in) on the loopback
     * address and gives it the scenario's invoices.
     */
    static void invoiceCloud(JSONArray invoices) {
        try {
            Class<?> server = Class.forName("kd.fi.arapcommon.invcloud.InvoiceCloudServer");
            server.getMethod("start").invoke(null);
            server.getMethod("clear").invoke(null);
            if (invoices != null) {
                server.getMethod("seed", JSONArray.class).invoke(null, invoices);
            }
        } catch (ClassNotFoundException e) {
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the scenario's objects, entity by entity, in the order given. */
    static void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray objects = data.getJSONArray(entity);
            for (int i = 0; i < objects.size(); i++) {
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(object, objects.getJSONObject(i));
                Store.save(object);
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() instanceof JSONArray && isRows((JSONArray) value.getValue())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
                for (Object row : (JSONArray) value.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                object.set(value.getKey(), kept(object, value.getKey(), plain(value.getValue())));
            }
        }
    }

    /** A whole number put into a field declared decimal (seeded or converted) is kept as a decimal, as the platform keeps it. */
    static Object kept(DynamicObject object, String name, Object value) {
        kd.bos.dataentity.metadata.IDataEntityProperty property = object.getDynamicObjectType().getProperty(name);
        if (value instanceof Long && property != null && property.getPropertyType() == BigDecimal.class) {
            return BigDecimal.valueOf((Long) value);
        }
        return value;
    }

    private static boolean isRows(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject;
    }

    /**
     * A scenario value as the platform keeps it: whole numbers as Long, decimals as BigDecimal,
     * "yyyy-MM-dd" texts as dates, {"$ref": entity, "id": id} as the stored object it names,
     * {"$new": entity, field: value, ...} as a new object of the entity that is not stored.
     */
    static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String text = (String) value;
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return value;
            }
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
            JSONObject ref = (JSONObject) value;
            DynamicObject stored = Store.get(ref.getString("$ref"), ref.get("id"));
            if (stored == null) {
                throw new IllegalArgumentException("no " + ref.getString("$ref") + " with id " + ref.get("id"));
            }
            return stored;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$new")) {
            JSONObject values = new JSONObject(new LinkedHashMap<>((JSONObject) value));
            String entity = (String) values.remove("$new");
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            fill(object, values);
            return object;
        }
        return value;
    }

    /**
     * A JSON argument as plain Java values: whole numbers as Long, objects as maps (of the class that
     * an "@type" names, e.g. a compensating service's parameter), references as the stored objects
     * loaded (copies, as a caller hands them over: what the service changes and does not save stays
     * out of the store).
     */
    @SuppressWarnings("unchecked")
    static Object deep(Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$view")) {
            JSONObject view = (JSONObject) value;
            FormView opened = Screens.openBill(view.getString("$view"), plain(view.get("id")));
            VIEWS.get().add(opened);
            return opened;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
            DynamicObject stored = (DynamicObject) plain(value);
            return Store.load(stored.getDataEntityType().getName(), stored.getPkValue());
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$new")) {
            return plain(value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = object.containsKey("@type")
                ? (Map<String, Object>) TypesContainer.createInstance(object.getString("@type")) : new LinkedHashMap<>();
            object.forEach((k, v) -> {
                if (!"@type".equals(k)) {
                    map.put(k, deep(v));
                }
            });
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(deep(item));
            }
            return list;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** A new object of the class, made with the constructor that takes the JSON arguments. */
    static Object create(String className, JSONArray args) {
        int count = args == null ? 0 : args.size();
        for (java.lang.reflect.Constructor<?> constructor : TypesContainer.getOrRegister(className).getConstructors()) {
            if (constructor.getParameterCount() == count) {
                try {
                    return constructor.newInstance(convert(args, constructor.getGenericParameterTypes()));
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException(className + " has no constructor with " + count + " arguments");
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = deep(args.get(i));
            try {
                values[i] = TypeUtils.cast(value, types[i], ParserConfig.getGlobalInstance());
            } catch (com.alibaba.fastjson.JSONException e) {
                values[i] = value instanceof Map && types[i] instanceof Class ? construct((Map<?, ?>) value, (Class<?>) types[i])
                    : value instanceof List ? JSON.parseObject(JSON.toJSONString(value), types[i]) : null;
                if (values[i] == null) {
                    throw e;
                }
            }
        }
        return values;
    }

    /**
     * A map as a bean that only a constructor with arguments makes (e.g. a parameter fixing its
     * kind, {"invoiceAdjustEnum": "ADJUST"}): the constructor whose parameter names the map holds,
     * then the setters of the other keys; null where no constructor fits.
     */
    private static Object construct(Map<?, ?> map, Class<?> type) {
        ParserConfig config = ParserConfig.getGlobalInstance();
        for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
            String[] names = com.alibaba.fastjson.util.ASMUtils.lookupParameterNames(constructor);
            if (names.length != constructor.getParameterCount() || !map.keySet().containsAll(java.util.Arrays.asList(names))) {
                continue;
            }
            try {
                Object[] arguments = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    arguments[i] = TypeUtils.cast(map.get(names[i]), constructor.getGenericParameterTypes()[i], config);
                }
                Object bean = constructor.newInstance(arguments);
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    for (Method setter : type.getMethods()) {
                        if (setter.getParameterCount() == 1 && setter.getName().equalsIgnoreCase("set" + entry.getKey())
                            && !java.util.Arrays.asList(names).contains(entry.getKey())) {
                            setter.invoke(bean, TypeUtils.cast(entry.getValue(), setter.getGenericParameterTypes()[0], config));
                        }
                    }
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Calls a method of an object (a static one where the target is a class) with the JSON arguments
     * turned into its parameter types.
     */
    static Object invoke(Object target, String methodName, JSONArray args) {
        int count = args == null ? 0 : args.size();
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(target instanceof Class ? null : target,
                        convert(args, method.getGenericParameterTypes()));
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no method " + methodName + " with "
            + count + " arguments");
    }

    /** A value as plain maps and lists for printing: objects by their values, references by id, data sets by rows. */
    public static Object print(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : object.valueNames()) {
                Object field = object.get(name);
                map.put(name, field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : print(field));
            }
            return map;
        }
        if (value instanceof FormView) {
            FormView view = (FormView) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("form", view.getFormShowParameter().getFormId());
            map.put("requests", view.getRequests());
            map.put("visible", view.getVisible());
            map.put("data", view.getModel() == null ? null : print(view.getModel().getDataEntity()));
            Map<String, Object> controls = new LinkedHashMap<>();
            view.getControls().forEach((key, control) -> controls.put(key, print(control)));
            map.put("controls", controls);
            return map;
        }
        if (value instanceof Control) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                if (name.startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class
                    && getter.getDeclaringClass() != Control.class
                    && !kd.bos.dataentity.metadata.IDataEntityProperty.class.isAssignableFrom(getter.getReturnType())) {
                    try {
                        map.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), print(getter.invoke(value)));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return map;
        }
        if (value instanceof OperationResult) {
            OperationResult result = (OperationResult) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", result.isSuccess());
            map.put("message", result.getMessage());
            map.put("successPkIds", print(result.getSuccessPkIds()));
            List<Object> errors = new ArrayList<>();
            for (OperateInfo info : result.getAllErrorInfo()) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("pk", info.getPkValue());
                error.put("message", info.getMessage());
                errors.add(error);
            }
            map.put("errors", errors);
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, print(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(print(item));
            }
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(print(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof kd.bos.algo.DataSet) {
            List<Object> rows = new ArrayList<>();
            for (kd.bos.algo.Row row : (kd.bos.algo.DataSet) value) {
                rows.add(print(row.values()));
            }
            return rows;
        }
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
