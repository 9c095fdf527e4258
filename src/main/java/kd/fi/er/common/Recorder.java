/*
 * Mutable single-value box that lets a lambda replace a value, which a captured local variable
 * could not.
 */
package kd.fi.er.common;

/**
 * 记录器：在 lambda 中保存并改写一个值
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
