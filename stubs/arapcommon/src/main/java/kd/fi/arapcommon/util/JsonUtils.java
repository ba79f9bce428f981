// Stand-in for the AR/AP module's JSON conversion, done with fastjson.
package kd.fi.arapcommon.util;

import java.util.Collection;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String objToJson(Object value) {
        return JSON.toJSONString(value);
    }

    /** The object the text describes, or null for null or blank text. */
    public static <T> T jsonToObj(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /** The collection as a JSON array text; "[]" for null. */
    public static String coll2String(Collection<?> values) {
        return JSON.toJSONString(values == null ? Collections.emptyList() : values);
    }
}
