/*
 * Sums the currexpenseamount of every expense entry and the contractnotpayamount of every contract
 * entry, then adds one error per bill when compareWithTail reports the first sum as greater. Bills
 * flagged frameworkcontract, or with no contract rows, are skipped before any sum is taken.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 关联合同金额校验：非框架合同时，报销金额本位币合计不能超出关联合同未付金额本位币合计（允许配置的尾差）
 */
public class RelationContractAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection contracts = bill.getDynamicObjectCollection("contractentry");
            // The flag is tested first, so a framework-contract bill is skipped even when it has
            // contract rows.
            if (bill.getBoolean("frameworkcontract") || contracts.isEmpty()) {
                continue;
            }
            // Only a result above zero adds the error; the tolerance passed in is read from
            // ErStdConfig again for each bill.
            if (PublicBillUtil.compareWithTail(
                    AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("expenseentryentity"), "currexpenseamount"),
                    AmountUtils.getEntryAmount(contracts, "contractnotpayamount"), ErStdConfig.getSafeAccentryDiffRange()) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("报销金额本位币合计不能超出关联合同未付金额本位币合计，请修改后再提交。",
                        "RelationContractAmountValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
