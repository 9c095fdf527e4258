/* Stand-in for the platform's ORM: new keys, from the store's one counter. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public final class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return Store.get().nextId();
    }
}
