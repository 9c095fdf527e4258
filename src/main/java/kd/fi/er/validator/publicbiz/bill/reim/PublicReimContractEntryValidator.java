/*
 * Rejects a bill whose contract entry links the same contract twice, reporting only the first
 * repeated contract. Bills whose type has no contract entry are skipped.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 关联合同分录校验：同一合同只能关联一次；无关联合同分录的单据不校验
 */
public class PublicReimContractEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // This check lets the same validator run on entity types that have no contract entry.
            if (!bill.containsProperty("contractentry")) {
                continue;
            }
            Set<Long> contractIds = new HashSet<>();
            for (DynamicObject contract : bill.getDynamicObjectCollection("contractentry")) {
                long contractId = contract.getLong("contractsid");
                // Rows with id 0 have no contract and are ignored. Set.add returns false on a
                // repeat, so ids 7, 9, 7 fail at the third row.
                if (contractId != 0L && !contractIds.add(contractId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联合同%s重复，请删除重复的合同分录。",
                            "PublicReimContractEntryValidator_0", "fi-er-opplugin", contract.getString("loancontractno")));
                    // Stops at the first repeat so each bill gets one message.
                    break;
                }
            }
        }
    }
}
