/*
 * Stand-in for the platform's dynamic object: the values of one bill, entry row or base data
 * record, by property name. A new object holds each field type's empty value (0, "", false, an
 * empty entry collection). Objects of a type read from metadata accept only its properties (and
 * "<basedata>_id" for a base data field's key, and a dotted path into base data); objects of a
 * plain type accept any name.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object dv = dp.getDefaultValue();
            if (dp instanceof EntryProp) {
                dv = new DynamicObjectCollection(((EntryProp) dp).getItemType(), this);
            } else if (dv instanceof DynamicObjectCollection) {
                dv = new DynamicObjectCollection(((DynamicObjectCollection) dv).getDynamicObjectType(), this);
            }
            values.put(dp.getName(), dv);
        }
    }

    /** A new object of the type with the given key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private boolean strict() {
        return type instanceof EntityType;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || (!strict() && values.containsKey(name));
    }

    private String key(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getName();
        }
        if (!strict()) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
            return name;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private BasedataProp idOf(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        BasedataProp ref = type.getProperty(name) == null ? idOf(name) : null;
        if (ref != null) {
            DynamicObject o = (DynamicObject) values.get(ref.getName());
            return o == null ? 0L : o.getPkValue();
        }
        if (name.indexOf('.') > 0 && !containsProperty(name)) {
            java.util.List<Object> path = kd.bos.orm.query.QFilter.resolve(this, name, Map.of());
            return path.isEmpty() ? null : path.get(0);
        }
        return values.get(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        BasedataProp ref = type.getProperty(name) == null ? idOf(name) : null;
        if (ref != null) {
            values.put(ref.getName(), Values.loadReference(ref.getBaseEntityId(), value));
            return;
        }
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        values.put(k, p == null ? value : Values.toField(p, value, this));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk == null ? 0L : ((Number) Values.toLong(pk)));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (v == null && !strict()) {
            values.put(key(name), c);
        }
        return c;
    }

    /** The raw values by property name, for the host's store. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
