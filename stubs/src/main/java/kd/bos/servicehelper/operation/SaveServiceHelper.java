/* Stand-in for the platform's save service: stores objects in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.get().save(o);
        }
        return dataEntities;
    }

    /**
     * The type argument is ignored in this stub, unlike the platform's service, which saves the
     * objects by that type; here each object is cast to DynamicObject and put in the in-memory
     * store.
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Store.get().save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.get().save(dataEntity);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute("save", entity, dataEntities, option);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities) {
        return saveOperate(entity, dataEntities, OperateOption.create());
    }
}
