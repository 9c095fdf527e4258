/*
 * Adds one error for each selected record whose reimstatus is one of three in-use codes.
 */
package kd.fi.er.opplugin.billingpool.validator;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 账单池删除状态校验：报销中、部分报销、已报销的记录不能删除。
 */
public class BillingPoolDeleteStatusValidator extends AbstractValidator {

    /**
     * Immutable set; membership is an exact, case-sensitive string match.
     */
    private static final Set<String> USED = Set.of("submit", "doingreim", "donereim");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Each blocked record gets its own error, and other records in the same batch are not
            // affected.
            if (USED.contains(dataEntity.getDataEntity().getString("reimstatus"))) {
                addErrorMessage(dataEntity, "账单池记录已被报销单使用，不能删除。");
            }
        }
    }
}
