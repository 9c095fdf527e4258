/*
 * Immutable wrapper pairing an entry row with its index and its parent's index; InvoiceUtils2
 * builds these using the position in the flattened row list and a parent index of -1.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用明细行：分录行及其行号、父分录行号（无父分录为 -1）
 */
public class DetailExpenseModel {

    private final DynamicObject dynamicObject;
    private final int rowIndex;
    private final int parentIndex;

    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }
}
