/*
 * Blocks submitting a reversal bill when its source bill already has another reversal of the same
 * entity type whose status is not A. Each bill is checked on its own, with one existence query
 * against the database.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 红冲校验：红冲单（formid 为本单据类型，sourcebillid 为原单）提交时，原单不能已有其他已提交的红冲单。
 */
public class ReverseBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entity = bill.getDataEntityType().getName();
            long sourceId = bill.getLong("sourcebillid");
            // A bill counts as a reversal only when it has a nonzero source id and its formid
            // equals its own entity name; every other bill passes untouched.
            if (sourceId == 0L || !entity.equals(bill.getString("formid"))) {
                continue;
            }
            // Leaving out the bill's own id lets a reversal be submitted again, and other
            // reversals still in status A never block.
            QFilter filter = new QFilter("sourcebillid", "=", sourceId).and("formid", "=", entity)
                    .and("id", "!=", bill.getPkValue()).and("billstatus", "!=", "A");
            if (QueryServiceHelper.exists(entity, filter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("原单据已存在红冲单据，不能重复红冲。", "ReverseBillSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
