/*
 * Stand-in for the platform's application cache: the values of an application's cache, kept as
 * rows of the entity bos_appcache in the data file ({"app": "er", "key": "...", "value": ...}).
 */
package kd.bos.entity.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppCache {

    private final String app;

    private AppCache(String app) {
        this.app = app;
    }

    public static AppCache get(String app) {
        return new AppCache(app);
    }

    /** The value cached under the key, or null. */
    public <T> T get(String key, Class<T> type) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_appcache", "value",
                new QFilter[]{new QFilter("app", "=", app), new QFilter("key", "=", key)});
        return row == null ? null : type.cast(row.get("value"));
    }
}
