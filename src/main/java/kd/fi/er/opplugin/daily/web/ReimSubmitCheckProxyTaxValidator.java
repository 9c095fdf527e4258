/*
 * Checks every expense detail row of each bill and reports each row whose proxytax exceeds its
 * taxamount.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 费用明细的代垫税额不得大于该行税额
 */
public class ReimSubmitCheckProxyTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal proxyTax = rows.get(i).getBigDecimal("proxytax");
                // Equal values pass; only a strictly greater proxy tax is an error.
                if (proxyTax.compareTo(rows.get(i).getBigDecimal("taxamount")) > 0) {
                    // The row number is one-based: index 2 with 5.00 over 3.00 is reported as row
                    // 3.
                    addErrorMessage(dataEntity, String.format("第%d行代垫税额%s不能大于税额%s。", i + 1, proxyTax.toPlainString(),
                            rows.get(i).getBigDecimal("taxamount").toPlainString()));
                }
            }
        }
    }
}
