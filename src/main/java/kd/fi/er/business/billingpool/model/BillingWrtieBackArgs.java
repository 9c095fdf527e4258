/*
 * Immutable input for BillingPoolAPI.execWriteOff that describes one bill's claim on one pool.
 * billId together with entityId identifies the bill's voucher row, and amount is written as
 * usedamount. An opType of submit sets the pool status to submit. release removes the row without
 * adding a new one.
 */
package kd.fi.er.business.billingpool.model;

import java.math.BigDecimal;

/**
 * 账单池回写：单据占用（或释放）某账单池的金额
 */
public class BillingWrtieBackArgs {

    private final Long poolId;
    private final Long billId;
    private final String billNo;
    private final String entityId;
    /**
     * Null for release arguments, which add no row.
     */
    private final BigDecimal amount;
    private final String opType;
    private final boolean release;

    public BillingWrtieBackArgs(Long poolId, Long billId, String billNo, String entityId, BigDecimal amount, String opType, boolean release) {
        this.poolId = poolId;
        this.billId = billId;
        this.billNo = billNo;
        this.entityId = entityId;
        this.amount = amount;
        this.opType = opType;
        this.release = release;
    }

    public Long getPoolId() {
        return poolId;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOpType() {
        return opType;
    }

    /** 单据已不再使用该账单池 */
    public boolean isRelease() {
        return release;
    }
}
