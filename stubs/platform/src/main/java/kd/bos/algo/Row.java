// Stand-in for the platform's data set row: values by field name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;
    private final DynamicObject reader = new DynamicObject();

    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, Object> values() {
        return values;
    }

    private String name(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    private String name(int index) {
        List<String> names = new ArrayList<>(values.keySet());
        return names.get(index);
    }

    public Object get(String name) {
        return values.get(name(name));
    }

    public Object get(int index) {
        return get(name(index));
    }

    private DynamicObject read(String name) {
        reader.set("v", get(name));
        return reader;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : read(name).getString("v");
    }

    public String getString(int index) {
        return getString(name(index));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : read(name).getLong("v");
    }

    public Long getLong(int index) {
        return getLong(name(index));
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : read(name).getInt("v");
    }

    public Integer getInteger(int index) {
        return getInteger(name(index));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : read(name).getBigDecimal("v");
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(name(index));
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : read(name).getBoolean("v");
    }

    public Date getDate(String name) {
        return read(name).getDate("v");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
