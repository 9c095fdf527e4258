/*
 * Stand-in for the platform's query service: flat rows of the selected fields, evaluated in
 * memory. A field or filter that goes into an entry gives one row per entry row; base data
 * fields give their key; "x as y" names a column y.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /**
     * Every query here loads all stored rows of the entity, then filters them, expands entry rows
     * and sorts them in memory, whereas the platform sends the query to the database.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Store.get().typeOf(entity);
        List<String[]> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.isBlank()) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        Set<String> entries = new LinkedHashSet<>();
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> paths.addAll(f.getPaths()));
        }
        for (String p : paths) {
            String first = p.split("\\.")[0];
            if (p.contains(".") && type.getProperty(first) instanceof EntryProp) {
                entries.add(first);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject o : Store.get().loadAll(entity)) {
            for (Map<String, DynamicObject> bound : bindings(o, new ArrayList<>(entries))) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(o, bound))) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] c : columns) {
                        List<Object> values = QFilter.resolve(o, c[0], bound);
                        row.getValues().put(c[1], values.isEmpty() ? null : values.get(0));
                    }
                    matched.add(row);
                }
            }
        }
        sort(matched, orderBy);
        for (DynamicObject row : matched) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, List<String> entries) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new LinkedHashMap<>());
        for (String e : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e);
                if (rows.isEmpty()) {
                    next.add(b);
                }
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> m = new LinkedHashMap<>(b);
                    m.put(e, r);
                    next.add(m);
                }
            }
            out = next;
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> {
                Comparable x = key(a, w[0]);
                Comparable y = key(b, w[0]);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            };
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    @SuppressWarnings("rawtypes")
    private static Comparable key(DynamicObject o, String path) {
        List<Object> v = QFilter.resolve(o, path, Map.of());
        Object x = v.isEmpty() ? null : v.get(0);
        return x instanceof Number ? new java.math.BigDecimal(x.toString()) : (Comparable) x;
    }

    /**
     * The algoKey argument is ignored here, unlike the platform, which uses it to name the data
     * set it returns.
     */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<kd.bos.algo.Row> rows = new ArrayList<>();
        query(entity, selectFields, filters, orderBy).forEach(o -> rows.add(new kd.bos.algo.Row(o.getValues())));
        return new kd.bos.algo.DataSet(rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().loadObject(entity, kd.bos.host.Values.toLong(pk)) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }
}
