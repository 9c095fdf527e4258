/* Stand-in for the platform's multi base data (rows whose fbasedataid is a reference) field property. */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(itemType, null);
    }
}
