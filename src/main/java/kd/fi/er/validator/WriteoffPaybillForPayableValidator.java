/*
 * Checks the source bills referenced by the writeoffmoney entries of each bill whose company is
 * set and has pushing to finance payable enabled. Each distinct non-zero sourcebillid is passed
 * once, with its srcbilltype and loanbillnov1, to WriteoffPaybillCheckUtil.validateSingleBill. A
 * non-null result is recorded as that bill's error and ends the checks of that bill.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.pub.WriteoffPaybillCheckUtil;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 冲销分录源单校验：公司启用下推财务应付时，逐个校验冲销分录关联的源单
 */
public class WriteoffPaybillForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();

            Long companyId = bill.getLong("company_id");
            if (companyId == 0L || !SystemParamterUtil.isEnablePushFinapbill(companyId)) {
                continue;
            }

            DynamicObjectCollection writeoffEntries = bill.getDynamicObjectCollection("writeoffmoney");
            if (writeoffEntries == null || writeoffEntries.isEmpty()) {
                continue;
            }

            // The set is scoped to one bill, and Set.add returns false for an id already seen, so
            // duplicate rows for one source bill are checked once.
            Set<Long> handledIds = new HashSet<>();
            for (DynamicObject entry : writeoffEntries) {
                Long sourceBillId = entry.getLong("sourcebillid");
                if (sourceBillId == null || sourceBillId == 0L) {
                    continue;
                }
                if (!handledIds.add(sourceBillId)) {
                    continue;
                }

                String srcBillType = entry.getString("srcbilltype");
                String sourceBillNo = entry.getString("loanbillnov1");
                String errMsg = WriteoffPaybillCheckUtil.validateSingleBill(srcBillType, sourceBillId, sourceBillNo, false);
                if (errMsg != null) {
                    this.addErrorMessage(dataEntity, errMsg);
                    break;
                }
            }
        }
    }
}
