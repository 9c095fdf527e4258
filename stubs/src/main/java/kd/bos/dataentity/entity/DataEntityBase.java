/* Stand-in for the platform's base class of data entities. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract DynamicObjectType getDataEntityType();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
