/* Stand-in for the platform's cache of values that live as long as the current thread's request. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
