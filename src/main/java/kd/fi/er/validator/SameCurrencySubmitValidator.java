/*
 * Collects the currency ids filled in on every expense row under every trip of a bill into one
 * set, and rejects the bill when that set holds more than one distinct currency.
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
 * 币种校验：行程费用明细（tripentry.entryentity）已填的币种 entrycurrency 须为同一币种。
 */
public class SameCurrencySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Set<Long> currencies = new HashSet<>();
            for (DynamicObject trip : dataEntity.getDataEntity().getDynamicObjectCollection("tripentry")) {
                // Rows from all trips share one set, so trip 1 in currency 1 and trip 2 in
                // currency 2 give a size of 2 and fail.
                trip.getDynamicObjectCollection("entryentity").forEach(e -> currencies.add(ErCommonUtils.getPk(e.get("entrycurrency"))));
            }
            // Rows with no currency add null, and removing it means a blank currency never counts
            // as a second currency.
            currencies.remove(null);
            if (currencies.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("费用明细的币种须一致，请修改。", "SameCurrencySubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
