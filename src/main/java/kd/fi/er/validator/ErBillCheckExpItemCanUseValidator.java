/*
 * Raises one error for each expense row whose item is disabled, naming the 1-based row and the
 * item.
 */
package kd.fi.er.validator;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 费用明细的费用项目须为可用（未禁用）的费用项目
 */
public class ErBillCheckExpItemCanUseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject item = rows.get(i).getDynamicObject("expenseitem");
                // Rows without an item pass. There is no de-duplication, so the same disabled item
                // on two rows gives two messages.
                if (item != null && !item.getBoolean("enable")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用项目“%s”已禁用，请修改后提交。", "ErBillCheckExpItemCanUseValidator_0", "fi-er-opplugin"), i + 1, item.getString("name")));
                }
            }
        }
    }
}
