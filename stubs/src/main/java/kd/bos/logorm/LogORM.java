/* Stand-in for the platform's log database access: log records are kept in the in-memory store. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class LogORM {

    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> records) {
        Object[] ids = new Object[records.size()];
        for (int i = 0; i < ids.length; i++) {
            Store.get().save(records.get(i));
            ids[i] = records.get(i).getPkValue();
        }
        return ids;
    }
}
