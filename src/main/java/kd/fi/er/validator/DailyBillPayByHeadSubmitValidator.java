/*
 * Supplies the expense-entry check to the abstract pay-by-head validator. The static helper
 * compares each row's currency key with the payee account currency key.
 */
package kd.fi.er.validator;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日常类单据全额代付校验：收款币别须与每行费用明细（expenseentryentity）币别一致
 */
public class DailyBillPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorStringArray, Object acctCurrencyId, String payByHeadPropertyName) {
        // Applies the helper to the expenseentryentity rows, reading each row's entrycurrency
        // field.
        return isSameCurrency(bill.getDynamicObjectCollection("expenseentryentity"), "entrycurrency", errorStringArray, acctCurrencyId, payByHeadPropertyName);
    }

    /**
     * 各行币别均为收款币别；否则在 errorStringArray[0] 放入提示
     */
    static boolean isSameCurrency(Collection<DynamicObject> rows, String currencyField, String[] errorStringArray, Object acctCurrencyId, String payByHeadPropertyName) {
        // Stops at the first mismatch. An empty collection returns true.
        for (DynamicObject row : rows) {
            // Both sides go through ErCommonUtils.getPk before Objects.equals, so two null keys
            // count as equal.
            if (!Objects.equals(ErCommonUtils.getPk(row.get(currencyField)), ErCommonUtils.getPk(acctCurrencyId))) {
                // The caller must pass an array with at least one slot. It is written only on a
                // mismatch.
                errorStringArray[0] = String.format(ResManager.loadKDString("%s单据的收款币别须与费用明细币别一致。", "DailyBillPayByHeadSubmitValidator_0", "fi-er-opplugin"), payByHeadPropertyName);
                return false;
            }
        }
        return true;
    }
}
