/*
 * Filled by InvoiceUtils2: the relation kind is fixed at construction, and both ordered sets are
 * returned live for the caller to fill.
 */
package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 主视角一行分录与另一方关联分录的关系：关联分录的 id 与行，及两者的对应关系
 */
public class InvoiceRelation {

    private final ItemInvoiceRelationEnum relationEnum;
    /**
     * Insertion-ordered, so ids keep relation-entry order and duplicates collapse.
     */
    private final Set<Long> otherViewIds = new LinkedHashSet<>();
    /**
     * DetailExpenseModel does not override equals, so this set drops only the same instance added
     * twice.
     */
    private final Set<DetailExpenseModel> otherViewModels = new LinkedHashSet<>();

    public InvoiceRelation(ItemInvoiceRelationEnum relationEnum) {
        this.relationEnum = relationEnum;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    public Set<DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }
}
