/*
 * Checks each write-off row against its own balance, then checks the rows' total against the
 * bill's approved amount. Field keys come from the injected field set, so the same logic serves
 * different entry layouts.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;

/**
 * 冲借款：每行本次核销金额不得大于借款余额（借款金额减已核销金额），合计不得大于报销审批金额
 */
public class LoanClearAmountSubmitValidator extends AbstractValidator {

    /**
     * Supplies the entry key and the amount field names. It is fixed at construction.
     */
    private final DailyReimburseWriteOffFields fields;

    public LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields fields) {
        this.fields = fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(fields.entryKey);
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal amount = row.getBigDecimal(fields.currAccLoanAmount);
                // Balance is the loan amount minus the amount already written off. For example,
                // 1000 lent with 400 written off leaves 600, so writing off 700 fails.
                BigDecimal balance = row.getBigDecimal(fields.loanAmount).subtract(row.getBigDecimal(fields.accLoanAmount));
                // Equality is allowed, so writing off exactly the balance passes.
                if (amount.compareTo(balance) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("冲借款第%d行本次核销金额%s大于借款余额%s。", "LoanClearAmountSubmitValidator_0", "fi-er-opplugin"), i + 1,
                            amount.toPlainString(), balance.toPlainString()));
                }
                // Rows that failed the balance check still count toward the total, so one bill can
                // receive both kinds of message.
                total = total.add(amount);
            }
            // For example, rows of 300 and 400 total 700. Against an approved amount of 650, that
            // fails; against 700 it passes.
            if (total.compareTo(bill.getBigDecimal("approveamount")) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("本次核销金额合计%s大于报销审批金额%s。", "LoanClearAmountSubmitValidator_1", "fi-er-opplugin"), total.toPlainString(),
                        bill.getBigDecimal("approveamount").toPlainString()));
            }
        }
    }
}
