/*
 * Limits the pay-by-head check to loan requests and compares the given account currency with the
 * currency on each trip row, rather than on expense detail rows.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出差申请（借款）全额代付校验：仅校验借款的申请单，收款币别须与各行程（tripentry）币别一致
 */
public class TripLoanPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isNeedValidate(DynamicObject bill) {
        // The parent's conditions and the isloan flag must both hold, so a request that is not a
        // loan is never validated here.
        return super.isNeedValidate(bill) && bill.getBoolean("isloan");
    }

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorStringArray, Object acctCurrencyId, String payByHeadPropertyName) {
        // The static helper of the daily bill validator does the comparison, fed the trip rows and
        // their tripcurrency field.
        return DailyBillPayByHeadSubmitValidator.isSameCurrency(bill.getDynamicObjectCollection("tripentry"), "tripcurrency",
                errorStringArray, acctCurrencyId, payByHeadPropertyName);
    }
}
