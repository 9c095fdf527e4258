/*
 * For each expense row linked to an application row, compares the current amount with the
 * application's remaining balance. One error is raised per row that exceeds it.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 来自申请单的费用明细，本次申请金额不得超出该申请的费用结余
 */
public class ReimBillOverApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal amount = rows.get(i).getBigDecimal("currexpenseamount");
                BigDecimal balance = rows.get(i).getBigDecimal("expebalanceamount");
                // Rows with sourceapplyentryid 0 are skipped whatever their amounts. Equality
                // passes. For example, 500 against a balance of 450 fails.
                if (rows.get(i).getLong("sourceapplyentryid") != 0L && amount.compareTo(balance) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用本次申请金额%s超出申请结余金额%s。", "ReimBillOverApplySubmitValidator_0", "fi-er-opplugin"), i + 1,
                            amount.toPlainString(), balance.toPlainString()));
                }
            }
        }
    }
}
