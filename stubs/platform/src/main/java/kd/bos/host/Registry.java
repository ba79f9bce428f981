// The host's plug-in registry: every plugins.properties on the classpath, e.g. "op.ap_finapbill.audit=..."; a key on several lines collects all their classes.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class Registry {

    private static Properties entries;

    private static synchronized Properties entries() {
        if (entries == null) {
            // A key given on several lines (or in several files) collects all their classes, each once.
            entries = new Properties() {
                // java.util.Properties on its own keeps only the last value loaded for a repeated
                // key; this put instead appends each new class after a comma, so lines "a" then
                // "b" give "a,b", and a repeated "a" is dropped.
                @Override
                public synchronized Object put(Object key, Object value) {
                    Object old = get(key);
                    if (old == null) {
                        return super.put(key, value);
                    }
                    if (List.of(old.toString().split("\\s*,\\s*")).contains(value.toString().trim())) {
                        return old;
                    }
                    return super.put(key, old + "," + value);
                }
            };
            try {
                Enumeration<URL> files = Registry.class.getClassLoader().getResources("plugins.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entries;
    }

    /** The class names registered under a key; several are separated by commas. */
    public static List<String> classes(String key) {
        List<String> names = new ArrayList<>();
        String value = entries().getProperty(key);
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** The keys registered that start with the prefix, in order. */
    public static List<String> keys(String prefix) {
        return entries().stringPropertyNames().stream().filter(key -> key.startsWith(prefix)).sorted().toList();
    }

    /** A micro-service by its name, through the project's ServiceFactory as the platform's dispatch reaches it. */
    public static Object apService(String name) {
        try {
            return kd.bos.dataentity.TypesContainer.getOrRegister("kd.fi.ap.servicehelper.ServiceFactory")
                .getMethod("getService", String.class).invoke(null, name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An application's service: the class registered as "biz.cloud.app.service", else for the AP
     * application the one its ServiceFactory names; null where none is there.
     */
    public static Object bizService(String cloud, String app, String service) {
        List<String> names = classes("biz." + cloud + "." + app + "." + service);
        if (!names.isEmpty()) {
            return kd.bos.dataentity.TypesContainer.createInstance(names.get(0));
        }
        return "fi".equals(cloud) && "ap".equals(app) ? apService(service) : null;
    }

    /** New instances of the classes registered under a key. */
    public static <T> List<T> create(String key) {
        List<T> plugins = new ArrayList<>();
        for (String name : classes(key)) {
            plugins.add(kd.bos.dataentity.TypesContainer.createInstance(name));
        }
        return plugins;
    }
}
