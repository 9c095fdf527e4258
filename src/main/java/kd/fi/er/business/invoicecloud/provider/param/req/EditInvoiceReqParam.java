/*
 * Face data for one invoice to edit. InvoiceSwitchService.editInvoice puts a list of these under
 * "invoices" in its request, and fastjson writes each one to JSON through its getters, so renaming
 * a getter changes the JSON key sent to the invoice cloud.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.math.BigDecimal;

/**
 * 修改发票云中一张发票的票面信息（形式发票）
 */
public class EditInvoiceReqParam {

    /**
     * Nothing here checks that serialNo is set, even though it is the only field that tells the
     * edited invoices apart.
     */
    private String serialNo;
    private String invoiceType;
    /**
     * The id and the name of the currency are both sent as given; nothing here keeps them
     * consistent with each other.
     */
    private Long currencyId;
    private String currencyName;
    /**
     * totalAmount, invoiceAmount and totalTaxAmount are independent fields; nothing here derives
     * one from the others, so the caller must keep total equal to amount plus tax.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTaxAmount;
    private String buyerName;
    private String salerName;
    private String country;
    /**
     * A plain String, so its date format is whatever the caller sets, and fastjson writes it
     * unchanged.
     */
    private String dueDate;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
