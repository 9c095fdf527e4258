/*
 * Puts the distinct currency keys of the loan write-off rows and the payee rows into one set. More
 * than one distinct currency fails the bill.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 借款与收款币种唯一性校验：冲借款分录（差旅 clearloanentry，日常 writeoffmoney）的借款币种 loancurrency 与收款分录的收款币种 accountcurrency 须为同一币种。
 */
public class LoanAndAccountCurrencyUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Set<Long> currencies = new HashSet<>();
            // Bills with a clearloanentry property use that entry. Every other bill reads
            // writeoffmoney.
            String loanEntry = bill.containsProperty("clearloanentry") ? "clearloanentry" : "writeoffmoney";
            bill.getDynamicObjectCollection(loanEntry).forEach(e -> currencies.add(ErCommonUtils.getPk(e.get("loancurrency"))));
            bill.getDynamicObjectCollection("accountentry").forEach(e -> currencies.add(ErCommonUtils.getPk(e.get("accountcurrency"))));
            // Rows without a currency add null, which is removed here so it does not count as a
            // currency.
            currencies.remove(null);
            // For example, loan rows in currency 1 and a payee row in currency 2 give {1, 2} and
            // fail. Two loan currencies alone also fail, and an empty bill passes.
            if (currencies.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("借款币种与收款币种须唯一，请修改。",
                        "LoanAndAccountCurrencyUniqueValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
