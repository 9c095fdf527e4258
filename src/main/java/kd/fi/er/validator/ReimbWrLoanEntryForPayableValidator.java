/*
 * Under the same company and payable-push gate, walks the write-off rows and reports the first one
 * whose source bill type is not a prepayment.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 启用与应付集成时，冲借款分录只能冲销预付单
 */
public class ReimbWrLoanEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long companyId = bill.getLong("company_id");
            // Bills without a company, or whose company has the parameter off, skip the check.
            if (companyId == 0L || !SystemParamterUtil.isEnablePushFinapbill(companyId)) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("writeoffmoney")) {
                // The source type string goes to ErEntityTypeUtils.isPrePayBill, the same test
                // that bills themselves use elsewhere.
                if (!ErEntityTypeUtils.isPrePayBill(entry.getString("srcbilltype"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("与应付集成时，冲借款只能冲销预付单，%s不是预付单。",
                            "ReimbWrLoanEntryForPayableValidator_0", "fi-er-opplugin", entry.getString("loanbillnov1")));
                    // Only the first offending row is named per bill. Later offending rows add no
                    // further messages.
                    break;
                }
            }
        }
    }
}
