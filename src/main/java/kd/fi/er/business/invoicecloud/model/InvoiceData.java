package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 更新发票状态时单张发票的数据
 */
public class InvoiceData {

    private String serialNo;
    private boolean isOffset;
    private BigDecimal offsetAmount;
    private String inOutReson;
    private String noDeductionReason;
    private BigDecimal outAount;
    private String invoiceFrom;
    private String invoiceType;
    private boolean allowRepeat;
    private Long invoiceOrgId;
    private List<RepeatScope> repeatBillsScope;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public void setRepeatBillsScope(List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }
}
