// Stand-in for the platform's JSON serialization helpers, and its Base64 form of objects for a page cache (Java
// serialization; objects that are not serializable, such as the stand-in's data entities, are held in this process
// under the text's key).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    private static final java.util.Map<String, Object> HELD = new java.util.concurrent.ConcurrentHashMap<>();

    public static String serializeToBase64(Object value) {
        if (value instanceof java.io.Serializable && !(value instanceof Object[] && !(value.getClass().getComponentType().isPrimitive()
            || java.io.Serializable.class.isAssignableFrom(value.getClass().getComponentType())))) {
            try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(value);
                out.flush();
                return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
            } catch (java.io.IOException e) {
                // not serializable after all: held below
            }
        }
        String key = "held:" + java.util.UUID.randomUUID();
        HELD.put(key, value);
        return java.util.Base64.getEncoder().encodeToString(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static Object deSerializeFromBase64(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        String key = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (key.startsWith("held:")) {
            return HELD.get(key);
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
