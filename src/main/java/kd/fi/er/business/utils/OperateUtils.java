/*
 * Makes an operation load every field of a bill. It adds each header property, and each property
 * of each entry as entry.field, to the prepare event's field-key list.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;

/**
 * 操作插件公共方法
 */
public final class OperateUtils {

    private OperateUtils() {
    }

    /**
     * 加载单据全部字段：单据头字段、分录及其字段（"分录.字段"）。
     */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType billEntityType, Map<String, Object> operateMeta) {
        // A null entity type leaves the field list unchanged.
        if (billEntityType == null) {
            return;
        }
        addFields(e.getFieldKeys(), billEntityType, "");
    }

    private static void addFields(List<String> fieldKeys, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            String key = prefix + property.getName();
            // The contains check keeps keys that were already requested from being added twice.
            if (!fieldKeys.contains(key)) {
                fieldKeys.add(key);
            }
            if (property instanceof EntryProp) {
                // The prefix is only the entry's own name, not the outer prefix, so a nested
                // entry's fields are keyed inner.field rather than outer.inner.field.
                addFields(fieldKeys, ((EntryProp) property).getItemType(), property.getName() + ".");
            }
        }
    }
}
