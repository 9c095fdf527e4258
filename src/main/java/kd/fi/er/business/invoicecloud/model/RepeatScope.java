/*
 * A mutable bean naming one bill by expense id and entity id. Lists of it fill
 * InvoiceData.repeatBillsScope.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 允许发票重复使用的单据范围：单据 id 与实体标识
 */
public class RepeatScope {

    private String expenseId;
    private String entityId;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
