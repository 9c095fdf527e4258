/*
 * Only when the bill has a company and that company has the payable-push parameter enabled, the
 * validator requires all payee rows to share one type and name.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 启用与应付集成时，收款信息只能有一个收款人（收款人类型与名称相同）
 */
public class ReimbAccEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long companyId = bill.getLong("company_id");
            // A company_id of 0 means no company. Such a bill is skipped without reading the
            // parameter.
            if (companyId == 0L || !SystemParamterUtil.isEnablePushFinapbill(companyId)) {
                continue;
            }
            Set<String> payees = new HashSet<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("accountentry")) {
                // The key joins type and name with "/". Rows "t/n1" and "t/n1" collapse into one
                // entry, while "t/n2" would make two. An empty entry passes.
                payees.add(entry.getString("payertype") + "/" + entry.getString("payername"));
            }
            if (payees.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("与应付集成时，收款信息只能有一个收款人。",
                        "ReimbAccEntryForPayableValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
