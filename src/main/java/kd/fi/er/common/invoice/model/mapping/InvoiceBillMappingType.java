package kd.fi.er.common.invoice.model.mapping;

/**
 * 发票与业务单据字段映射
 */
public class InvoiceBillMappingType {

    /** 费用承担公司字段 */
    public final String costCompanyKey;

    public InvoiceBillMappingType(String costCompanyKey) {
        this.costCompanyKey = costCompanyKey;
    }
}
