/*
 * Carries what is needed to create a billing pool record from one invoice row of a bill: the
 * source bill's id, number and entity, the invoice entry id, and the prepared head.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 由单据的一行发票生成账单池：来源单据、发票分录及账单池单头
 */
public class PoolGenerateModel {

    private Long billId;
    private String billNo;
    private String entityId;
    private Long entryId;
    private PoolHeadModel poolHeadModel;

    public PoolGenerateModel(Long billId, String billNo, String entityId, Long entryId, PoolHeadModel poolHeadModel) {
        this.billId = billId;
        this.billNo = billNo;
        this.entityId = entityId;
        this.entryId = entryId;
        // The head is kept by reference, so later changes made through its setters are visible
        // here.
        this.poolHeadModel = poolHeadModel;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public PoolHeadModel getPoolHeadModel() {
        return poolHeadModel;
    }
}
