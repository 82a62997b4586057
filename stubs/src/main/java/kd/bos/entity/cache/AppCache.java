// Stand-in of the platform: the application cache, one per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static AppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
