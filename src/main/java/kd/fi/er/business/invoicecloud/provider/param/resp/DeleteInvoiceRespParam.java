package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 删除发票与单据关联的应答
 */
public class DeleteInvoiceRespParam extends BaseRespParam {
}
