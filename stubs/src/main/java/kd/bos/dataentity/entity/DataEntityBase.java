/* Stand-in for the platform's base class of data entities. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

    public abstract DynamicObjectType getDataEntityType();
}
