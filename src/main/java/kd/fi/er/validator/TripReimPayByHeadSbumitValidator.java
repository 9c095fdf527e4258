/*
 * Feeds the pay-by-head currency check with every expense detail row of every trip, so a travel
 * bill is compared row by row in the same way as a daily bill.
 */
package kd.fi.er.validator;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅报销单全额代付校验：收款币别须与各行程费用明细（tripentry.entryentity）币别一致
 */
public class TripReimPayByHeadSbumitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorStringArray, Object acctCurrencyId, String payByHeadPropertyName) {
        // Flattening first gives the helper one list, in trip order and then row order, and the
        // field compared on each row is entrycurrency.
        return DailyBillPayByHeadSubmitValidator.isSameCurrency(bill.getDynamicObjectCollection("tripentry").stream()
                        .flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList()),
                "entrycurrency", errorStringArray, acctCurrencyId, payByHeadPropertyName);
    }
}
