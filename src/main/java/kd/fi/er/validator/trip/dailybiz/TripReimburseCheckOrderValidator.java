/*
 * For each bill, gathers the distinct non-blank order numbers from the detail rows nested under
 * every trip row and looks them all up in er_allorderbill with one in-query. Each number found is
 * removed from the set. Whatever remains is reported in one error that names those numbers and the
 * current operation. Bills with no order numbers run no query.
 */
package kd.fi.er.validator.trip.dailybiz;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交前检查：行程明细引用的订单须是商旅订单（er_allorderbill）
 */
public class TripReimburseCheckOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // LinkedHashSet drops numbers repeated across trips and keeps first-seen order, so the
            // error lists each missing number once, in entry order.
            Set<String> orderNums = new LinkedHashSet<>();
            for (DynamicObject trip : dataEntity.getDataEntity().getDynamicObjectCollection("tripentry")) {
                for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                    if (StringUtils.isNotBlank(entry.getString("ordernum"))) {
                        orderNums.add(entry.getString("ordernum"));
                    }
                }
            }
            // Skipping here means an in-filter is never built from an empty set.
            if (orderNums.isEmpty()) {
                continue;
            }
            // Removal changes the same set, so afterwards it holds only numbers absent from
            // er_allorderbill; for example {A, B} with only A stored leaves {B}.
            QueryServiceHelper.query("er_allorderbill", "ordernum", new QFilter[]{new QFilter("ordernum", "in", orderNums)})
                    .forEach(o -> orderNums.remove(o.getString("ordernum")));
            if (!orderNums.isEmpty()) {
                // The first %s receives the comma-joined missing numbers and the second the
                // operation name.
                addErrorMessage(dataEntity, ResManager.loadKDString("没有商旅订单%s，不能%s。", "TripReimburseCheckOrderValidator_0",
                        "fi-er-opplugin", String.join(",", orderNums), getOperationName()));
            }
        }
    }
}
