/*
 * Part of the platform stand-in: value conversions between the data file's JSON values, field
 * types and the typed getters of DynamicObject.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Values {

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** A base data record by its key; a key of no stored record gives a record holding only it. */
    public static DynamicObject loadReference(String entity, Object pk) {
        if (pk instanceof DynamicObject || pk == null) {
            return (DynamicObject) pk;
        }
        long id = toLong(pk);
        if (id == 0L) {
            return null;
        }
        DynamicObject o = Store.get().loadObject(entity, id);
        if (o == null) {
            o = new DynamicObject(Store.get().typeOf(entity));
            o.setPkValue(id);
        }
        return o;
    }

    /** A value converted to the class of the field that takes it. */
    public static Object toField(DynamicProperty p, Object v, DynamicObject owner) {
        if (v == null) {
            return p instanceof EntryProp || p instanceof MulBasedataProp ? owner.get(p.getName()) : null;
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v instanceof Date ? formatDate((Date) v) : v.toString();
        }
        if (p instanceof DecimalProp) {
            return toDecimal(v);
        }
        if (p instanceof IntegerProp) {
            return (int) toLong(v);
        }
        if (p instanceof LongProp) {
            return toLong(v);
        }
        if (p instanceof BooleanProp) {
            return toBoolean(v);
        }
        if (p instanceof DateTimeProp) {
            return toDate(v);
        }
        if (p instanceof BasedataProp) {
            return loadReference(((BasedataProp) p).getBaseEntityId(), v);
        }
        if (p instanceof MulBasedataProp && !(v instanceof DynamicObjectCollection) && v instanceof Collection) {
            MulBasedataProp mp = (MulBasedataProp) p;
            DynamicObjectCollection c = new DynamicObjectCollection(mp.getItemType(), owner);
            for (Object item : (Collection<?>) v) {
                c.addNew().set("fbasedataid", item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item);
            }
            return c;
        }
        if ((p instanceof EntryProp || p instanceof MulBasedataProp) && v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType() != null
                    ? src.getDynamicObjectType() : ((DynamicObjectCollection) owner.get(p.getName())).getDynamicObjectType(), owner);
            c.addAll(src);
            return c;
        }
        return v;
    }
}
