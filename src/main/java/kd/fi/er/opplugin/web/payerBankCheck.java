/*
 * For each bill, raises one error when payeraccount is filled but payerbank is not.
 */
package kd.fi.er.opplugin.web;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款银行校验：填写了付款账号的还款单须填写付款银行。
 */
public class payerBankCheck extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // Whitespace-only values count as blank. A bill with neither field filled passes.
            if (StringUtils.isNotBlank(bill.getString("payeraccount")) && StringUtils.isBlank(bill.getString("payerbank"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写付款账号的付款银行。", "payerBankCheck_0",
                        "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
