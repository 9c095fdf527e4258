/*
 * Wraps one detail row and resolves a field by walking up its parent chain.
 */
package kd.sdk.fi.er.extpoint.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅费用明细分录的包装：取值时明细无该字段则依次取所属行程、单据的字段。
 */
public class DetailEntryDynamicObjectWrapper {

    private final DynamicObject entry;

    public DetailEntryDynamicObjectWrapper(DynamicObject entry) {
        this.entry = entry;
    }

    /**
     * 明细（或所属行程、单据）的字段值，都没有该字段为 null。
     */
    public Object getValueSafe(String key) {
        Object row = entry;
        // The walk ends once getParent yields something that is not a DynamicObject, null
        // included.
        while (row instanceof DynamicObject) {
            if (((DynamicObject) row).containsProperty(key)) {
                // A declared property is returned even when its value is null, and no higher row
                // is searched.
                return ((DynamicObject) row).get(key);
            }
            row = ((DynamicObject) row).getParent();
        }
        return null;
    }
}
