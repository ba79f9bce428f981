// The host's in-memory store: the objects of each entity with generated ids, and the query rules run on them.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<Object, DynamicObject>> OBJECTS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);

    /** Empties the store; ids are generated afresh, so a scenario's new bills get the same ids each run. */
    public static synchronized void clear() {
        OBJECTS.clear();
        IDS.set(100000000L);
    }

    /** A copy of everything stored, for a transaction to restore on rollback. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        OBJECTS.forEach((entity, objects) -> copy.put(entity, new LinkedHashMap<>(objects)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        OBJECTS.clear();
        OBJECTS.putAll(snapshot);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Object key(Object pk) {
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return DynamicObject.toBigDecimal(pk).longValue();
        }
        return pk instanceof DynamicObject ? key(((DynamicObject) pk).getPkValue()) : pk;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** Gives the object and its entry rows ids where they have none, and stores a copy of it. */
    public static synchronized DynamicObject save(DynamicObject object) {
        if (isEmptyPk(object.get("id"))) {
            object.set("id", nextId());
        }
        assignRowIds(object);
        OBJECTS.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(key(object.getPkValue()), copy(object, false));
        Operations.saved(object);
        return object;
    }

    private static void assignRowIds(DynamicObject object) {
        for (String name : new ArrayList<>(object.valueNames())) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (isEmptyPk(row.get("id"))) {
                        row.set("id", nextId());
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignRowIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> objects = OBJECTS.get(entity);
        return objects != null && objects.remove(key(pk)) != null;
    }

    /** The stored object itself, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> objects = OBJECTS.get(entity);
        return objects == null || pk == null ? null : objects.get(key(pk));
    }

    /** A copy of the stored object, with its references pointing at the objects as stored now. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = get(entity, pk);
        return stored == null ? null : copy(stored, true);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> objects = OBJECTS.get(entity);
        return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
    }

    /** Copies of the stored objects of which some row passes every filter, in the order given. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : all(entity)) {
            for (Context context : contexts(object, filterFields(filters))) {
                if (matches(context, filters)) {
                    found.add(copy(object, true));
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Map<String, Object>> keys = new ArrayList<>();
            for (DynamicObject object : found) {
                Map<String, Object> row = new HashMap<>();
                row.put("__object", object);
                Context context = new Context(object);
                for (String[] order : orders(orderBy)) {
                    row.put(order[0], context.resolve(order[0]));
                }
                keys.add(row);
            }
            keys.sort(comparator(orderBy));
            found.clear();
            for (Map<String, Object> row : keys) {
                found.add((DynamicObject) row.get("__object"));
            }
        }
        return found;
    }

    /**
     * Flat rows of the selected fields ("a.b as x" aliases): one row per entry row when an entry field
     * is selected or filtered, references given by their id.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
                                                               String orderBy, int top) {
        List<String[]> fields = selectFields(selectFields);
        List<String> paths = filterFields(filters);
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : all(entity)) {
            for (Context context : contexts(object, paths)) {
                if (!matches(context, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] field : fields) {
                    row.put(field[1], context.resolve(field[0]));
                }
                if (orderBy != null) {
                    for (String[] order : orders(orderBy)) {
                        if (!row.containsKey(order[0])) {
                            row.put("__order." + order[0], context.resolve(order[0]));
                        }
                    }
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        for (Map<String, Object> row : rows) {
            row.keySet().removeIf(name -> name.startsWith("__order."));
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Each selected field as {path, name in the row}. */
    public static List<String[]> selectFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String field : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[] {parts[0].trim(), parts[parts.length - 1].trim()});
        }
        return fields;
    }

    private static List<String[]> orders(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        return orders;
    }

    private static Comparator<Map<String, Object>> comparator(String orderBy) {
        Comparator<Map<String, Object>> result = (a, b) -> 0;
        for (String[] order : orders(orderBy)) {
            Comparator<Map<String, Object>> one = (a, b) -> compare(value(a, order[0]), value(b, order[0]));
            result = result.thenComparing("desc".equals(order[1]) ? one.reversed() : one);
        }
        return result;
    }

    private static Object value(Map<String, Object> row, String name) {
        return row.containsKey(name) ? row.get(name) : row.get("__order." + name);
    }

    private static List<String> filterFields(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, paths);
            }
        }
        return paths;
    }

    private static void collect(QFilter filter, List<String> paths) {
        if (filter == null) {
            return;
        }
        paths.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            collect(nest.getFilter(), paths);
        }
    }

    /** The entry paths ("entry", "entry.subentry") a field path runs through. */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> found = new ArrayList<>();
        String prefix = "";
        for (String segment : path.split("\\.")) {
            IDataEntityProperty property = type.getProperty(segment);
            if (property == null) {
                EntryProp holder = entryHolding(type, segment);
                if (holder == null) {
                    break;
                }
                prefix = prefix + holder.getName();
                found.add(prefix);
                prefix += ".";
                type = holder.getDynamicCollectionItemPropertyType();
                property = type.getProperty(segment);
            }
            if (!(property instanceof EntryProp)) {
                break;
            }
            prefix = prefix + segment;
            found.add(prefix);
            prefix += ".";
            type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        return found;
    }

    /** The name the object holds a value under, matched without case as the database matches its columns. */
    private static String heldName(DynamicObject object, String name) {
        if (object.valueNames().contains(name) || object.getDynamicObjectType().getProperty(name) != null) {
            return name;
        }
        for (String held : object.valueNames()) {
            if (held.equalsIgnoreCase(name)) {
                return held;
            }
        }
        return name;
    }

    private static EntryProp entryHolding(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    private static List<Context> contexts(DynamicObject object, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            if (path != null) {
                for (String entry : entryPaths(object.getDynamicObjectType(), path)) {
                    if (!entries.contains(entry)) {
                        entries.add(entry);
                    }
                }
            }
        }
        entries.sort(Comparator.comparingInt(entry -> entry.split("\\.").length));
        List<Context> contexts = new ArrayList<>();
        contexts.add(new Context(object));
        for (String entry : entries) {
            List<Context> expanded = new ArrayList<>();
            for (Context context : contexts) {
                int dot = entry.lastIndexOf('.');
                DynamicObject owner = dot < 0 ? object : context.rows.get(entry.substring(0, dot));
                List<DynamicObject> rows = owner == null ? Collections.emptyList()
                    : owner.getDynamicObjectCollection(entry.substring(dot + 1));
                if (rows.isEmpty()) {
                    expanded.add(context.with(entry, null));
                }
                for (DynamicObject row : rows) {
                    expanded.add(context.with(entry, row));
                }
            }
            contexts = expanded;
        }
        return contexts;
    }

    /** One head object with one bound row for each entry that a query runs through. */
    public static class Context {

        final DynamicObject head;
        final Map<String, DynamicObject> rows = new HashMap<>();

        Context(DynamicObject head) {
            this.head = head;
        }

        Context with(String entry, DynamicObject row) {
            Context context = new Context(head);
            context.rows.putAll(rows);
            context.rows.put(entry, row);
            return context;
        }

        public Object resolve(String path) {
            Object current = head;
            String entry = "";
            for (String segment : path.split("\\.")) {
                if (current == null) {
                    return null;
                }
                if (!(current instanceof DynamicObject)) {
                    return "id".equals(segment) ? current : null;
                }
                DynamicObject object = (DynamicObject) current;
                segment = heldName(object, segment);
                IDataEntityProperty property = object.getDynamicObjectType().getProperty(segment);
                if (property == null && !object.valueNames().contains(segment)) {
                    EntryProp holder = entryHolding(object.getDynamicObjectType(), segment);
                    if (holder != null && rows.containsKey(entry + holder.getName())) {
                        entry = entry + holder.getName() + ".";
                        object = rows.get(entry.substring(0, entry.length() - 1));
                        if (object == null) {
                            return null;
                        }
                    } else if ("id".equals(segment)) {
                        current = object.getPkValue();
                        continue;
                    } else if (segment.endsWith("_id")) {
                        current = object.get(segment.substring(0, segment.length() - 3));
                        current = current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
                        continue;
                    }
                }
                if (object.getDynamicObjectType().getProperty(segment) instanceof EntryProp
                    && rows.containsKey(entry + segment)) {
                    entry = entry + segment + ".";
                    current = rows.get(entry.substring(0, entry.length() - 1));
                    continue;
                }
                current = object.get(segment);
            }
            if (current instanceof DynamicObject) {
                return ((DynamicObject) current).getPkValue();
            }
            return current instanceof ILocaleString ? ((ILocaleString) current).getLocaleValue() : current;
        }
    }

    public static boolean matches(Context context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(context, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter with its nests, "and" binding tighter than "or". */
    public static boolean matches(Context context, QFilter filter) {
        boolean result = false;
        boolean group = test(context, filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            boolean next = matches(context, nest.getFilter());
            if ("or".equalsIgnoreCase(nest.getOp())) {
                result = result || group;
                group = next;
            } else {
                group = group && next;
            }
        }
        return result || group;
    }

    private static boolean test(Context context, QFilter filter) {
        String property = filter.getProperty();
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase();
        if (property == null || property.matches("\\s*1\\s*=\\s*1\\s*")) {
            return true;
        }
        if (property.matches("\\s*1\\s*!=\\s*1\\s*") || property.matches("\\s*0\\s*=\\s*1\\s*")) {
            return false;
        }
        // A number in place of a field ("1" != "1") is the constant itself, as in SQL.
        Object actual = property.trim().matches("-?\\d+") ? property.trim() : context.resolve(property.trim());
        Object expected = filter.getValue();
        switch (cp) {
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return like(actual, expected, false);
            case "ilike":
                return like(actual, expected, true);
            // Here ftlike is a case-sensitive substring test, with every % removed from the
            // expected value. So it also matches inside words, which a full-text search over
            // indexed words does not.
            case "ftlike":
                return actual != null && expected != null
                    && actual.toString().contains(expected.toString().replace("%", ""));
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            default:
                throw new IllegalArgumentException("unknown comparison: " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        for (Object item : items(expected)) {
            if (compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            for (String item : ((String) value).split(",")) {
                items.add(item.trim());
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean like(Object actual, Object expected, boolean ignoreCase) {
        if (actual == null || expected == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : expected.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // The match is case-sensitive unless it is ilike, whatever collation a database would
        // apply to like.
        Pattern pattern = Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
        return pattern.matcher(actual.toString()).matches();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Character || value instanceof Enum || value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        return value;
    }

    private static boolean numeric(Object value) {
        return value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Compares two values as numbers, dates or texts; nothing sorts first, equal to the stored default "", 0 or false. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            boolean blank = "".equals(other) || other instanceof Number && DynamicObject.toBigDecimal(other).signum() == 0;
            return blank ? 0 : a == null ? -1 : 1;
        }
        // Two strings that both look like numbers are compared as numbers here, so "10" sorts
        // after "9". A database compares a text column as text, where "10" sorts before "9".
        if (numeric(a) && numeric(b)) {
            return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
        }
        // Any other pair is compared by Java's String.compareTo, which is case-sensitive and goes
        // by UTF-16 code units, not by a database collation.
        return a.toString().compareTo(b.toString());
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        DynamicObject holder = new DynamicObject();
        holder.set("d", value.toString());
        return holder.getDate("d");
    }

    /**
     * A copy of an object and its entry rows; with resolve, each reference points at the referenced
     * object as stored now.
     */
    public static DynamicObject copy(DynamicObject source, boolean resolve) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (String name : new ArrayList<>(source.valueNames())) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, resolve));
                }
            } else if (value instanceof DynamicObject && resolve) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject stored = get(reference.getDataEntityType().getName(), reference.getPkValue());
                target.set(name, stored == null ? reference : stored);
            } else {
                target.set(name, value);
            }
        }
        return target;
    }
}
