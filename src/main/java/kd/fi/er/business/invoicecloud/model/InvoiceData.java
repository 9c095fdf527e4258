/*
 * A mutable bean that holds one invoice's values for a status update, built with setters. The
 * boolean fields default to false, and the object fields stay null until set. It performs no
 * checks, so callers fill every value the request needs.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 更新发票状态时单张发票的数据
 */
public class InvoiceData {

    private String serialNo;
    /**
     * A primitive, so an unset value reads as false through getIsOffset.
     */
    private boolean isOffset;
    private BigDecimal offsetAmount;
    private String inOutReson;
    private String noDeductionReason;
    private BigDecimal outAount;
    private String invoiceFrom;
    private String invoiceType;
    /**
     * Also primitive, so an unset value is false.
     */
    private boolean allowRepeat;
    /**
     * A boxed Long, so an unset value stays null.
     */
    private Long invoiceOrgId;
    /**
     * Null until set; no empty list is created by default.
     */
    private List<RepeatScope> repeatBillsScope;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getInOutReson() {
        return inOutReson;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    public String getNoDeductionReason() {
        return noDeductionReason;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    public BigDecimal getOutAount() {
        return outAount;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public List<RepeatScope> getRepeatBillsScope() {
        return repeatBillsScope;
    }

    public void setRepeatBillsScope(List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }
}
