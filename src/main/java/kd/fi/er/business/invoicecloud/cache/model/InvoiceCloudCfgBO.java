/*
 * An immutable pair of tax registration number and firm name from one invoice cloud config row.
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置：纳税人识别号与企业名称（多个以 = 分隔）
 */
public class InvoiceCloudCfgBO {

    private final String taxRegnum;
    private final String firmname;

    public InvoiceCloudCfgBO(String taxRegnum, String firmname) {
        this.taxRegnum = taxRegnum;
        this.firmname = firmname;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }
}
