/* Stand-in for the platform's ORM helper: a deep copy of an object with its entries. */
package kd.bos.dataentity.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A copy of the object and its entry rows; with clearPrimaryKeyValue every key is cleared. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        Map<String, Object> raw = Store.get().toRaw(dataEntity);
        if (clearPrimaryKeyValue) {
            clearKeys(raw);
        }
        return Store.get().toObject(dataEntity.getDynamicObjectType(), raw);
    }

    @SuppressWarnings("unchecked")
    private static void clearKeys(Map<String, Object> raw) {
        raw.remove("id");
        for (Object v : raw.values()) {
            if (v instanceof List) {
                for (Object row : (List<Object>) v) {
                    if (row instanceof Map) {
                        clearKeys((Map<String, Object>) row);
                    }
                }
            }
        }
    }
}
