/*
 * Stand-in for the platform's data set row: the values of one query row by column name.
 */
package kd.bos.algo;

import java.util.Map;

import kd.bos.host.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object v = values.get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = values.get(column);
        return v == null ? null : Values.toLong(v);
    }
}
