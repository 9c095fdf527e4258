/*
 * For each bill, collects the distinct application numbers from its write-off rows, finds in one
 * query those still changing, and reports them in a single sorted message.
 */
package kd.fi.er.opplugin.web;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 冲销的出差申请单（er_tripreqbill_inter）变更中（changestatus 为 1）时不能提交报销单。
 */
public class TripReimburseReqInterChangedValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Blank applybillno values are dropped. The Set removes duplicates, so two rows
            // pointing at the same application query it once.
            Set<String> billNos = dataEntity.getDataEntity().getDynamicObjectCollection("writeoffapply").stream()
                    .map(w -> w.getString("applybillno")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            // A bill with no linked applications skips the query entirely.
            if (billNos.isEmpty()) {
                continue;
            }
            // There is one IN query per bill. Sorting keeps the message order stable: if A2 and A1
            // are both changing, the text lists "A1、A2".
            String changing = QueryServiceHelper.query("er_tripreqbill_inter", "billno",
                            new QFilter[]{new QFilter("billno", "in", billNos), new QFilter("changestatus", "=", "1")})
                    .stream().map(r -> r.getString("billno")).sorted().collect(Collectors.joining("、"));
            // An empty joined string means no application is changing. Otherwise one error lists
            // all of them.
            if (!changing.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("出差申请单%s正在变更中，请变更完成后再提交。",
                        "TripReimburseReqInterChangedValidator_0", "fi-er-opplugin"), changing));
            }
        }
    }
}
