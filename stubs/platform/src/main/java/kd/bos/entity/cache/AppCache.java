// Stand-in for the platform's application caches: one in-memory map per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        // The values stay in this process and come back as the very objects stored, unlike the
        // platform's cache, which is shared between servers.
        Map<String, Object> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void put(String key, Object value) {
                // A null value empties the key (the map keeps no nulls).
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }
        };
    }
}
