/*
 * Delete-operation plug-in that asks for each invoice-file entry's billingpoolid to be loaded,
 * then registers the validator that reads that field and blocks deleting any record linked to a
 * billing pool.
 */
package kd.fi.er.opplugin.mailinvoice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.opplugin.mailinvoice.validator.MailInvoiceDeleteValidator;

/**
 * 邮箱发票删除操作插件.
 * <ol>
 *   <li>校验：若发票文件分录中存在"来源账单池"(billingpoolid)，禁止删除.</li>
 * </ol>
 */
public class MailInvoiceDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MailInvoiceDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the entry field to the properties loaded for the operation, because the validator
        // reads invoicefileentry.billingpoolid from each record.
        e.getFieldKeys().add("invoicefileentry.billingpoolid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MailInvoiceDeleteValidator());
    }
}
