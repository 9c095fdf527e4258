package kd.fi.er.common.invoice.model;

/**
 * 发票关系的主视角：按费用明细行或按发票行分组
 */
public enum RelationMainView {
    VIEW_EXPENSE, VIEW_INVOICE
}
