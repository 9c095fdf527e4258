/*
 * Stand-in for the platform's query filter, evaluated in memory on loaded objects. A condition is
 * a property path (dotted into entries and base data), an operator and a value; and/or chain
 * further filters onto this one, "and" binding tighter than "or" as in SQL. A path into an entry
 * holds when any row holds, unless the query has bound one row of that entry.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values.length == 1 ? values[0] : values);
    }

    /** A filter from conditions "name op 'value'" joined by "and" / "or". */
    public static QFilter of(String expression) {
        Matcher joins = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(expression);
        QFilter first = null;
        for (String part : expression.split("(?i)\\s+(and|or)\\s+")) {
            Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*'?([^']*)'?\\s*").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported filter " + part);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), m.group(3));
            if (first == null) {
                first = f;
            } else if (joins.find() && "and".equalsIgnoreCase(joins.group(1))) {
                first.and(f);
            } else {
                first.or(f);
            }
        }
        return first;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter and its chained filters name. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] n : nests) {
            paths.addAll(((QFilter) n[1]).getPaths());
        }
        return paths;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, Collections.emptyMap());
    }

    /** Whether the object holds this filter, with the given rows bound for their entries. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = false;
        boolean chain = self(obj, bound);
        for (Object[] n : nests) {
            boolean v = ((QFilter) n[1]).test(obj, bound);
            if ("and".equals(n[0])) {
                chain = chain && v;
            } else {
                result = result || chain;
                chain = v;
            }
        }
        return result || chain;
    }

    private boolean self(DynamicObject obj, Map<String, DynamicObject> bound) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> values = resolve(obj, property, bound);
        for (Object v : values) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a dotted path: one per entry row it passes through, keys for base data. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = "id".equalsIgnoreCase(seg) && !d.containsProperty(seg) ? d.getPkValue() : d.get(seg);
                if (v == null && d.getDynamicObjectType().getProperty(seg) instanceof BasedataProp) {
                    v = 0L;
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = bound.get(seg);
                    List<DynamicObject> rows = row != null ? List.of(row) : (DynamicObjectCollection) v;
                    if (rows.isEmpty()) {
                        next.add(null);
                    }
                    for (DynamicObject r : rows) {
                        next.add(r.containsProperty("fbasedataid") && r.getValues().size() <= 3 ? r.get("fbasedataid") : r);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : current) {
            out.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return out;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return v != null && !eq(v, value);
            case ">":
                return cmp(v, value) > 0;
            case ">=":
                return cmp(v, value) >= 0;
            case "<":
                return cmp(v, value) < 0 && v != null;
            case "<=":
                return cmp(v, value) <= 0 && v != null;
            case "in":
                return items().stream().anyMatch(i -> eq(v, i));
            case "not in":
                return v != null && items().stream().noneMatch(i -> eq(v, i));
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "like":
                return v != null && like(v.toString());
            case "not like":
                return v != null && !like(v.toString());
            case "ftlike":
                return v != null && v.toString().contains(String.valueOf(value));
            default:
                throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    /**
     * The pattern must match the whole text through Java's regex, which is case-sensitive, so case
     * always counts here, whereas a database's LIKE follows the column's collation.
     */
    private boolean like(String s) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object o) {
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getPkValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o;
    }

    private static boolean eq(Object a, Object b) {
        return a != null && b != null && cmp(a, b) == 0;
    }

    private static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof Long || y instanceof Long) {
            x = x instanceof Long ? x : Values.toDate(x).getTime();
            y = y instanceof Long ? y : Values.toDate(y).getTime();
            return ((Long) x).compareTo((Long) y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            try {
                return Values.toDecimal(x).compareTo(Values.toDecimal(y));
            } catch (NumberFormatException e) {
                return x.toString().compareTo(y.toString());
            }
        }
        // Any other pair, text included, is ordered by String.compareTo on the toString forms, so
        // case and character codes decide, whereas a database orders text by its collation.
        return x.toString().compareTo(y.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
