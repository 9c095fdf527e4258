/*
 * Compares, on each row of the loan clearing entry, the amount being cleared with the remaining
 * loan balance, and reports each row where the cleared amount is larger.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 冲借款校验：冲借款分录的冲销金额 loanclearoriamount 不得大于借款余额 loanoribalanceamount。
 */
public class TripReimburseLoanValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection loans = dataEntity.getDataEntity().getDynamicObjectCollection("clearloanentry");
            for (int i = 0; i < loans.size(); i++) {
                DynamicObject loan = loans.get(i);
                // compareTo ignores scale, so 100.00 against 100 counts as equal and passes. Only
                // a strictly larger clearing amount fails; for example, 120 against a balance of
                // 100 on the first row reports row 1.
                if (loan.getBigDecimal("loanclearoriamount").compareTo(loan.getBigDecimal("loanoribalanceamount")) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("冲借款第%s行冲销金额不能大于借款余额。",
                            "TripReimburseLoanValidator_0", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
