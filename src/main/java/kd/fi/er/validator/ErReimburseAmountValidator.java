/*
 * Raises at most one error per bill if the total, any of the twelve months, or any of the four
 * quarters is negative.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销额度校验：年度、各月、各季度额度不能为负数
 */
public class ErReimburseAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean negative = bill.getBigDecimal("totalamount").signum() < 0;
            for (int i = 1; i <= 12; i++) {
                // && binds tighter than ||, so quarters are read only while i <= 4. At i = 5 only
                // month5 is checked. |= keeps looping after the first negative, but only one
                // message results.
                negative |= bill.getBigDecimal("month" + i).signum() < 0 || i <= 4 && bill.getBigDecimal("quarter" + i).signum() < 0;
            }
            if (negative) {
                addErrorMessage(dataEntity, ResManager.loadKDString("报销额度不能为负数。", "ErReimburseAmountValidator_0", "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
