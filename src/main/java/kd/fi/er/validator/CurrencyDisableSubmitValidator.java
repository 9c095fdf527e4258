/*
 * Checks the head currency first, then each expense row's currency, reporting each disabled
 * currency at most once per bill.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交时单据头币别与费用明细币别不得为已禁用的币别
 */
public class CurrencyDisableSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A fresh set is created per bill, so a disabled currency is reported once in each
            // bill that uses it.
            Set<Object> reported = new HashSet<>();
            check(dataEntity, bill.getDynamicObject("currency"), reported);
            for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
                check(dataEntity, row.getDynamicObject("entrycurrency"), reported);
            }
        }
    }

    private void check(ExtendedDataEntity dataEntity, DynamicObject currency, Set<Object> reported) {
        // add runs only for disabled currencies and returns false on repeats. If the head and
        // three rows share one disabled currency, there is a single message.
        if (currency != null && !currency.getBoolean("enable") && reported.add(currency.getPkValue())) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("币别“%s”已禁用，请修改后提交。", "CurrencyDisableSubmitValidator_0", "fi-er-opplugin"), currency.getString("name")));
        }
    }
}
