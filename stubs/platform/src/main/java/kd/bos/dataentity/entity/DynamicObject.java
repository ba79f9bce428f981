// Stand-in for the platform's dynamic data object: values kept by property name, entries created on first use.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    /** Between beginInit and endInit: values set on a screen's data model then raise no change events. */
    private boolean initializing;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The names of the values this object holds. */
    public java.util.Set<String> valueNames() {
        return values.keySet();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty named = type.getProperty(name);
        if (named != null && !named.getName().equals(name)) {
            return get(named.getName());
        }
        if (type.getProperty(name) instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        // A name the type does not know gives the property's default, or null, here; the
        // platform's object throws for a property its type lacks.
        return type.getDefaultValue(name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            if (own != rows) {
                own.clear();
                own.addAll(rows);
            }
            return;
        }
        // Any unknown name is added to the type rather than refused; the platform's object fails
        // when its type has no property of that name.
        type.register(name, value);
        values.put(name, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.registerEntry(name), this);
        values.put(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : getString(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public boolean getBoolean(int index) {
        return getBoolean(type.getProperties().get(index).getName());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                String text = (String) value;
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public Date getDate(int index) {
        return getDate(type.getProperties().get(index).getName());
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
