/*
 * Collects the 1-based positions of payee rows whose account is blank and reports them all in one
 * error per bill.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款账号提交校验：收款信息每行须有收款账号
 */
public class PayeraccountSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection accountEntries = dataEntity.getDataEntity().getDynamicObjectCollection("accountentry");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < accountEntries.size(); i++) {
                if (StringUtils.isBlank(accountEntries.get(i).getString("payeraccount"))) {
                    // For example, blank rows 1 and 3 produce the text "1，3".
                    rows.add(String.valueOf(i + 1));
                }
            }
            if (!rows.isEmpty()) {
                // The joined row list is passed as the format argument of loadKDString.
                addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行的收款账号不能为空。",
                        "PayeraccountSubmitValidator_0", "fi-er-opplugin", String.join("，", rows)));
            }
        }
    }
}
