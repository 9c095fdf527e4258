/*
 * Rejects each expense reimbursement bill whose expense detail entry has no rows, and adds one
 * error for every detail row that has no expense item, so one bill can collect several messages in
 * a single pass.
 */
package kd.fi.er.validator;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 日常报销单提交：至少一行费用明细，每行须填写费用项目
 */
public class ReimburseBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            // An empty entry gets the "at least one row" message, and the row loop below then has
            // nothing to check.
            if (rows.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少录入一行费用明细。", "ReimburseBillSubmitValidator_0", "fi-er-opplugin"));
            }
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDynamicObject("expenseitem") == null) {
                    // Row numbers in the message are one-based: the third row (i = 2) is reported
                    // as row 3.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用明细未填写费用项目。", "ReimburseBillSubmitValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
