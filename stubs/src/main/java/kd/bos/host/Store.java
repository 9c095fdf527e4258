/*
 * Part of the platform stand-in: the in-memory store of entity rows, one map of rows by key per
 * entity, filled from the data file. Rows are kept as plain JSON-like maps (base data as its key,
 * entries as lists of rows) and turned into DynamicObjects of the entity's type when loaded: the
 * type read from metadata/<entity>.json, or, for an entity without a metadata file, a plain type
 * that takes the row's own values. Keys come from one counter.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    private static final Store INSTANCE = new Store();
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private Map<String, Map<Long, Map<String, Object>>> rows = new TreeMap<>();
    private long counter = 1_000_000L;
    private final java.util.Set<String> outside = new java.util.HashSet<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        rows = new TreeMap<>();
        counter = 1_000_000L;
    }

    public synchronized long nextId() {
        return ++counter;
    }

    /** Adds the rows of each entity (a row without id keeps a key of its own); rows of a form with metadata take its field types. */
    @SuppressWarnings("unchecked")
    public synchronized void load(Map<String, ?> entities) {
        for (Map.Entry<String, ?> e : entities.entrySet()) {
            for (Object row : (Collection<Object>) e.getValue()) {
                Map<String, Object> raw = (Map<String, Object>) copy(row);
                long id = raw.get("id") == null ? -1L - rows(e.getKey()).size() : Values.toLong(raw.get("id"));
                counter = Math.max(counter, id);
                rows(e.getKey()).put(id, raw);
            }
        }
        for (String entity : entities.keySet()) {
            if (EntityMetadataCache.exists(entity)) {
                for (Map.Entry<Long, Map<String, Object>> r : rows(entity).entrySet()) {
                    DynamicObject o = toObject(typeOf(entity), r.getValue());
                    assignIds(o);
                    r.setValue(toRaw(o));
                }
            }
        }
    }

    public synchronized Map<Long, Map<String, Object>> rows(String entity) {
        return rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new TreeMap<>();
        rows.forEach((k, v) -> {
            Map<Long, Map<String, Object>> m = new LinkedHashMap<>();
            v.forEach((id, row) -> m.put(id, castMap(copy(row))));
            copy.put(k, m);
        });
        return copy;
    }

    /** Rows of an outside system's entity (a stand-in's state): a rolled back operation leaves them as they are. */
    public synchronized Map<Long, Map<String, Object>> outsideRows(String entity) {
        outside.add(entity);
        return rows(entity);
    }

    public synchronized void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        for (String entity : outside) {
            snapshot.put(entity, rows(entity));
        }
        rows = snapshot;
    }

    public DynamicObjectType typeOf(String entity) {
        return EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity);
    }

    public synchronized DynamicObject loadObject(String entity, long id) {
        Map<String, Object> raw = rows(entity).get(id);
        DynamicObject o = raw == null ? null : toObject(typeOf(entity), raw);
        if (o != null) {
            o.getDataEntityState().setFromDatabase(true);
        }
        return o;
    }

    public synchronized List<DynamicObject> loadAll(String entity) {
        DynamicObjectType type = typeOf(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(rows(entity).values())) {
            list.add(toObject(type, raw));
        }
        return list;
    }

    /** Stores a bill or record with its entries, giving keys to new ones. */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        rows(obj.getDynamicObjectType().getName()).put(Values.toLong(obj.getPkValue()), toRaw(obj));
    }

    public synchronized boolean delete(String entity, Object id) {
        return rows(entity).remove(Values.toLong(id)) != null;
    }

    private void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(nextId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
        if (!(obj.getDynamicObjectType() instanceof EntityType)) {
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        if (!(type instanceof EntityType)) {
            raw.forEach((k, v) -> obj.getValues().put(k, plain(k, v, obj)));
            return obj;
        }
        DEPTH.set(DEPTH.get() + 1);
        try {
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                Object v = raw.get(p.getName());
                if (v == null) {
                    continue;
                }
                if (p instanceof EntryProp) {
                    DynamicObjectCollection c = obj.getDynamicObjectCollection(p.getName());
                    for (Object r : (Collection<Object>) v) {
                        c.add(toObject(((EntryProp) p).getItemType(), (Map<String, Object>) r));
                    }
                } else if (p instanceof BasedataProp && DEPTH.get() > 3) {
                    DynamicObject ref = new DynamicObject(typeOf(((BasedataProp) p).getBaseEntityId()));
                    ref.setPkValue(Values.toLong(v));
                    obj.getValues().put(p.getName(), ref);
                } else {
                    obj.set(p.getName(), v);
                }
            }
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private Object plain(String key, Object v, DynamicObject owner) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Map) {
            return toObject(new DynamicObjectType(key), (Map<String, Object>) v);
        }
        if (v instanceof Collection && ((Collection<?>) v).stream().allMatch(i -> i instanceof Map)) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(key), owner);
            for (Object r : (Collection<Object>) v) {
                c.add(toObject(new DynamicObjectType(key), (Map<String, Object>) r));
            }
            return c;
        }
        return v;
    }

    /** The row kept for an object: base data as its key, entries as lists of rows. */
    public Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    ids.add(item.get("fbasedataid_id"));
                }
                raw.put(e.getKey(), ids);
            } else {
                raw.put(e.getKey(), rawValue(v));
            }
        }
        return raw;
    }

    private Object rawValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                list.add(toRaw(row));
            }
            return list;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, copy(x)));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<Object>) v) {
                l.add(copy(x));
            }
            return l;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
