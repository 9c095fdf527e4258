package kd.fi.er.business.invoicecloud.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 报销类单据的发票校验
 */
public interface InvoiceValidateService {

    /** 发票均已关联费用明细 */
    InvoiceValidateResult checkUnbindInvoice(DynamicObject bill);

    /** 费用金额合计不超过发票金额合计 */
    InvoiceValidateResult checkTotalAmount(DynamicObject bill, InvoiceBillMappingType billType);

    /** 每行费用审批金额不超过其关联发票金额 */
    InvoiceValidateResult checkCurrAmount(DynamicObject bill, InvoiceBillMappingType billType, Long companyId);

    /** 发票明细金额合计等于发票金额合计 */
    InvoiceValidateResult checkInvoiceItemEqual(DynamicObject bill);

    /** 发票购方名称（checkTaxNo 为 true 时购方税号）与开票组织一致 */
    InvoiceValidateResult checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject org, boolean checkTaxNo);
}
