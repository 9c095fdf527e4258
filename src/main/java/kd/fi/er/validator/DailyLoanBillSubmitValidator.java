/*
 * Checks only daily loan bills: the approved amount summed over the expense rows must be positive.
 * Other bill types pass untouched.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 借款单提交校验：借款明细的核定金额合计须大于 0
 */
public class DailyLoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The check depends on the bill's entity name, so one validator can be registered on
            // several bill types.
            if (!ErEntityTypeUtils.isDailyLoanBill(bill.getDataEntityType().getName())) {
                continue;
            }
            BigDecimal amount = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
            // signum <= 0 fails a zero total as well as a negative one. For example, rows of 100
            // and -100 total 0 and fail.
            if (amount.signum() <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("借款金额必须大于0。", "DailyLoanBillSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
