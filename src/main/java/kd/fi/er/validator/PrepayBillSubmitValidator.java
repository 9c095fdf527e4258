/*
 * Applies only to prepayment bills. It lists the 1-based payee rows whose type equals the PAYER
 * type in one error.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 预付单提交校验：预付款付给往来单位，收款信息的收款人类型不能为个人
 */
public class PrepayBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Other bill types skip the check.
            if (!ErEntityTypeUtils.isPrePayBill(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObjectCollection accountEntries = bill.getDynamicObjectCollection("accountentry");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < accountEntries.size(); i++) {
                // The constant is on the left side, so a row with a null payertype compares as
                // false and passes.
                if (PayerTypeEnum.PAYER.getType().equals(accountEntries.get(i).getString("payertype"))) {
                    rows.add(String.valueOf(i + 1));
                }
            }
            if (!rows.isEmpty()) {
                // For example, offending rows 2 and 4 are reported as "2，4".
                addErrorMessage(dataEntity, ResManager.loadKDString("预付单收款信息第%s行的收款人类型不能为个人。",
                        "PrepayBillSubmitValidator_0", "fi-er-opplugin", String.join("，", rows)));
            }
        }
    }
}
