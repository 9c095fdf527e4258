/*
 * Collects the order numbers on expense rows that the bill itself does not mark as monthly
 * settlement, then asks the order table which of those are monthly there, and rejects the bill
 * naming them. One query is made per bill. Bills with no such order numbers are skipped without
 * querying.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 不可报销订单校验：月结订单（er_allorderbill.settlementtype 为月结）由公司结算，不能作为个人支付明细报销。
 */
public class TripNoReimburseOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        String monthly = ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            List<String> personalOrders = new ArrayList<>();
            for (DynamicObject trip : dataEntity.getDataEntity().getDynamicObjectCollection("tripentry")) {
                // Rows with a blank order number, or already marked monthly on the row, are left
                // out, so only rows presented as paid personally are checked.
                trip.getDynamicObjectCollection("entryentity").stream()
                        .filter(e -> StringUtils.isNotBlank(e.getString("ordernum")) && !monthly.equals(e.getString("settlementtype")))
                        .forEach(e -> personalOrders.add(e.getString("ordernum")));
            }
            // Skipping here also means no query is built with an empty in list.
            if (personalOrders.isEmpty()) {
                continue;
            }
            Set<String> monthlyOrders = QueryServiceHelper.query("er_allorderbill", "ordernum",
                    new QFilter[]{new QFilter("ordernum", "in", personalOrders), new QFilter("settlementtype", "=", monthly)})
                    .stream().map(o -> o.getString("ordernum")).collect(Collectors.toCollection(TreeSet::new));
            if (!monthlyOrders.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("订单%s为月结订单，不能作为个人支付报销。",
                        "TripNoReimburseOrderValidator_0", "fi-er-opplugin"), String.join("、", monthlyOrders)));
            }
        }
    }
}
