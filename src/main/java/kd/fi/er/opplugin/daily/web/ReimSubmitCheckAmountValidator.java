/*
 * Checks each bill: when the account entry has rows, their received amounts must add up exactly to
 * the bill's payamount.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 有收款信息时，收款金额合计须等于单据实付金额
 */
public class ReimSubmitCheckAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("accountentry");
            // The sum starts from zero; e.g. rows of 60 and 40 give 100.
            BigDecimal received = rows.stream().map(r -> r.getBigDecimal("orireceiveamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // An empty entry skips the check; compareTo ignores scale, so 100 and 100.00 count as
            // equal.
            if (!rows.isEmpty() && received.compareTo(bill.getBigDecimal("payamount")) != 0) {
                // toPlainString keeps large or tiny amounts out of exponent notation in the
                // message.
                addErrorMessage(dataEntity, String.format("收款金额合计%s与实付金额%s不一致。", received.toPlainString(),
                        bill.getBigDecimal("payamount").toPlainString()));
            }
        }
    }
}
