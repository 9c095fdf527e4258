package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 更新发票状态的应答
 */
public class UpdateInvoiceStatusRespParam extends BaseRespParam {
}
