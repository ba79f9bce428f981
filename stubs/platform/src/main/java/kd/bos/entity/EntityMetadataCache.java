// Stand-in for the platform's metadata cache: one type per entity key, learnt from its data and from the
// parts' entities.properties files ("entity.field=combo:default", "entity.entry=entry[:rows of a new bill]", "boolean[:default]",
// "decimal[:default]", "amount[:default]", "int[:default]", "date[:today]", "text[:default]", "ref:<referenced entity>", "mulref:<referenced entity>" for a
// multi-select base-data field; "entity.entry.field=..." for a field of an entry's rows, "entity.entry.subentry.field=..." of a sub-entry's;
// an optional "|Display name" after any kind names the field, e.g. "amount:0|Amount"). An entity's fields come in the order the files declare them.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();
    private static Map<String, String> fields;

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::create);
    }

    /**
     * The operations of the entity: plain "bos_operation" objects in the store (entity, key, type, name), each as
     * its metadata map ("key", "type", "name" by language), in key order.
     */
    public static java.util.List<Map<String, Object>> getDataEntityOperate(String entityName) {
        java.util.List<Map<String, Object>> operations = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject op : kd.bos.servicehelper.QueryServiceHelper.query("bos_operation",
            "key,type,name", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("entity", "=", entityName)}, "key")) {
            Map<String, Object> operation = new java.util.LinkedHashMap<>();
            operation.put("key", op.getString("key"));
            operation.put("type", op.getString("type"));
            operation.put("name", op.getString("name").isEmpty() ? null : Map.of("zh_CN", op.getString("name")));
            operations.add(operation);
        }
        return operations;
    }

    private static BillEntityType create(String entityName) {
        BillEntityType type = new BillEntityType(entityName);
        for (Map.Entry<String, String> declared : fields().entrySet()) {
            String key = declared.getKey();
            if (!key.startsWith(entityName + ".")) {
                continue;
            }
            String field = key.substring(entityName.length() + 1);
            int bar = declared.getValue().lastIndexOf('|');
            String[] kind = (bar < 0 ? declared.getValue() : declared.getValue().substring(0, bar)).split(":", 2);
            String defaultValue = kind.length > 1 ? kind[1] : null;
            // "entry.field" is a field of the entry's rows; "entry.subentry.field" of the sub-entry's rows inside them.
            DynamicObjectType owner = type;
            int dot;
            while ((dot = field.indexOf('.')) > 0) {
                owner = owner.registerEntry(field.substring(0, dot));
                field = field.substring(dot + 1);
            }
            if ("entry".equals(kind[0])) {
                owner.registerEntry(field);
                if (defaultValue != null) {
                    ((kd.bos.entity.property.EntryProp) owner.getProperty(field)).setDefaultRows(Integer.parseInt(defaultValue));
                }
            } else if ("combo".equals(kind[0])) {
                owner.addProperty(new ComboProp(field, defaultValue));
            } else if ("boolean".equals(kind[0])) {
                owner.addProperty(new BooleanProp(field, Boolean.valueOf(defaultValue)));
            } else if ("text".equals(kind[0])) {
                owner.addProperty(new TextProp(field, defaultValue));
            } else if ("int".equals(kind[0])) {
                owner.addProperty(new DynamicProperty(field, Integer.class, Integer.valueOf(defaultValue == null ? "0" : defaultValue)));
            } else if ("long".equals(kind[0])) {
                owner.addProperty(new DynamicProperty(field, Long.class, Long.valueOf(defaultValue == null ? "0" : defaultValue)));
            } else if ("date".equals(kind[0])) {
                // "date:today": a new bill's field starts at today's date.
                owner.addProperty(new DynamicProperty(field, java.util.Date.class, "today".equals(defaultValue)
                    ? java.util.Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()) : null));
            } else if ("decimal".equals(kind[0])) {
                owner.addProperty(new DynamicProperty(field, BigDecimal.class,
                    new BigDecimal(defaultValue == null ? "0" : defaultValue)));
            } else if ("amount".equals(kind[0])) {
                owner.addProperty(new kd.bos.entity.property.AmountProp(field, new BigDecimal(defaultValue == null ? "0" : defaultValue)));
            } else if ("ref".equals(kind[0])) {
                owner.addProperty(new BasedataProp(field, defaultValue));
            } else if ("mulref".equals(kind[0])) {
                owner.addProperty(new kd.bos.entity.property.MulBasedataProp(field, defaultValue));
            } else {
                owner.addProperty(new DynamicProperty(field, null, defaultValue));
            }
            if (bar >= 0 && owner.getProperty(field) instanceof DynamicProperty) {
                ((DynamicProperty) owner.getProperty(field)).setDisplayName(
                    new kd.bos.dataentity.entity.LocaleString(declared.getValue().substring(bar + 1)));
            }
        }
        return type;
    }

    private static synchronized Map<String, String> fields() {
        if (fields == null) {
            fields = new java.util.LinkedHashMap<>();
            try {
                Enumeration<URL> files = EntityMetadataCache.class.getClassLoader().getResources("entities.properties");
                while (files.hasMoreElements()) {
                    // The file's keys in their lines' order (loading puts them one by one).
                    Map<String, String> part = new java.util.LinkedHashMap<>();
                    try (InputStream in = files.nextElement().openStream()) {
                        new Properties() {
                            @Override
                            public synchronized Object put(Object key, Object value) {
                                return part.put((String) key, (String) value);
                            }
                        }.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                    }
                    // A part that says more of a field (a default after the kind) wins over one that names the kind only.
                    part.forEach((key, value) -> {
                        Object known = fields.get(key);
                        if (known == null || !String.valueOf(known).startsWith(value + ":")) {
                            fields.put(key, value);
                        }
                    });
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }
}
