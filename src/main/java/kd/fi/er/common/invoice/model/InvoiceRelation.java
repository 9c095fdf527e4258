package kd.fi.er.common.invoice.model;

import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 主视角的一行（费用明细行或发票行）与其关联的另一视角的行，及两者的对应关系
 */
public class InvoiceRelation {

    private final ItemInvoiceRelationEnum relationEnum;
    private final Set<DetailExpenseModel> otherViewModels;

    public InvoiceRelation(ItemInvoiceRelationEnum relationEnum, Set<DetailExpenseModel> otherViewModels) {
        this.relationEnum = relationEnum;
        this.otherViewModels = otherViewModels;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public Set<DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }
}
