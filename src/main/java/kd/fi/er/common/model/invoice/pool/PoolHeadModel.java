/*
 * Mutable bean for a billing pool head, built field by field through setters; nothing is
 * validated, and no field is derived from another.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 账单池单头：发票及其可报销、已报销金额
 */
public class PoolHeadModel {

    private String serialNo;
    private String invoiceNo;
    private Date invoiceDate;
    /**
     * The cost company id is boxed, so it stays null until set.
     */
    private Long costCompanyId;
    private String invoiceFrom;
    /**
     * mutilReimburse is a primitive boolean and so defaults to false; every other field starts
     * null.
     */
    private boolean mutilReimburse;
    /**
     * The balance and used amounts are independent, so setting one never adjusts the other, and
     * both are null until set.
     */
    private BigDecimal oriBalanceAmount;
    private BigDecimal oriUsedAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        // Stores the caller's Date object itself, so mutating that object afterwards changes this
        // head.
        this.invoiceDate = invoiceDate;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public boolean isMutilReimburse() {
        return mutilReimburse;
    }

    public void setMutilReimburse(boolean mutilReimburse) {
        this.mutilReimburse = mutilReimburse;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public BigDecimal getOriUsedAmount() {
        return oriUsedAmount;
    }

    public void setOriUsedAmount(BigDecimal oriUsedAmount) {
        this.oriUsedAmount = oriUsedAmount;
    }
}
