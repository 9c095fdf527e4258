/*
 * Validator that rejects deleting a mail record once any of its invoice-file entries has a nonzero
 * billingpoolid. It adds at most one error per record; records with no entries, or only null or
 * zero ids, pass.
 */
package kd.fi.er.opplugin.mailinvoice.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 邮件删除校验器：
 * <ul>
 *   <li>校验待删除邮件是否已生成账单池记录，如已生成则不允许删除.</li>
 * </ul>
 */
public class MailInvoiceDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, so one linked record does not block the others in the
        // same operation.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            validateBillingPoolRelation(extendedDataEntity);
        }
    }

    /**
     * 校验账单池关联关系：分录中任一发票文件若已写入 billingpoolid 则禁止删除.
     */
    private void validateBillingPoolRelation(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection fileEntries = dataEntity.getDynamicObjectCollection("invoicefileentry");
        // A record with a null or empty entry collection has no pool link and passes.
        if (fileEntries == null || fileEntries.isEmpty()) {
            return;
        }
        for (DynamicObject entry : fileEntries) {
            Long poolId = entry.getLong("billingpoolid");
            // Both null and 0 mean the entry is not linked to a billing pool.
            if (poolId != null && poolId != 0L) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该邮件已生成账单池，请先删除对应的账单池后再删除邮件记录。",
                                "MailInvoiceDeleteValidator_0", "fi-er-opplugin"));
                // Stops at the first linked entry, so a record with several linked entries still
                // gets a single message.
                return;
            }
        }
    }
}
