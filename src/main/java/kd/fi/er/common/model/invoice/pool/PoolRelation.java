/*
 * Immutable record of one link between a bill's invoice entry and the billing pool record created
 * for it, with the pool's id, number and cost company.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 单据发票分录与所生成账单池的关系
 */
public class PoolRelation {

    private final Long billId;
    private final Long entryId;
    private final Long poolId;
    private final String poolBillNo;
    private final Long costCompanyId;

    /**
     * Every field is boxed and stored as given, so any of them may be null.
     */
    public PoolRelation(Long billId, Long entryId, Long poolId, String poolBillNo, Long costCompanyId) {
        this.billId = billId;
        this.entryId = entryId;
        this.poolId = poolId;
        this.poolBillNo = poolBillNo;
        this.costCompanyId = costCompanyId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getPoolId() {
        return poolId;
    }

    public String getPoolBillNo() {
        return poolBillNo;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }
}
