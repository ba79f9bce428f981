// Stand-in for the AR/AP module's shared configuration cache: JSON text kept per cache type and key, in this JVM.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * Values are kept as text (usually JSON) under a cache type such as "appendentryrows" or
 * "er_bd_kdinvoicecloudcfg::taxregnum" and a key within it.
 */
public class ConfigCache {

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /** The kept text as String, or parsed from JSON into any other class; null when nothing is kept. */
    public static <T> T get(String type, String key, Class<T> clazz) {
        Map<String, String> values = CACHE.get(type);
        String value = values == null || key == null ? null : values.get(key);
        if (value == null) {
            return null;
        }
        if (clazz == String.class) {
            return clazz.cast(value);
        }
        return JSON.parseObject(value, clazz);
    }

    /** Keeps the text; a null value removes the key. */
    public static void put(String type, String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            remove(type, key);
            return;
        }
        CACHE.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void remove(String type, String key) {
        Map<String, String> values = CACHE.get(type);
        if (values != null && key != null) {
            values.remove(key);
        }
    }

    /** Drops every kept value of every type. */
    public static void clear() {
        CACHE.clear();
    }
}
