/*
 * Gives each thread one key-value map, so steps of the same operation on that thread can pass
 * values to one another.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程内一次操作的本地缓存，供同一操作中前后调用的方法传递参数
 */
public final class ActionLocalCache {

    /**
     * Each thread gets its own instance on first get. Nothing here clears it, so values stay for
     * later work on the same thread.
     */
    private static final ThreadLocal<ActionLocalCache> CURRENT = ThreadLocal.withInitial(ActionLocalCache::new);

    private final Map<String, Object> values = new HashMap<>();

    private ActionLocalCache() {
    }

    public static ActionLocalCache get() {
        return CURRENT.get();
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
