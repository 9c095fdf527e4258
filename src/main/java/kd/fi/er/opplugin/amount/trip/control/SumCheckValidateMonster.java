package kd.fi.er.opplugin.amount.trip.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

/**
 * 出差人天数汇总校验：一段行程内，每个出差人同一维度明细的天数 daycount 合计不得超过行程天数（开始到结束日期，含首尾）。
 * 超出的明细标记超标；严格控制为错误，提示或填写说明控制为警告，不控制不提示。
 */
class SumCheckValidateMonster {

    private final DynamicObject trip;
    private final Map<String, List<Integer>> indexes = new LinkedHashMap<>();
    private final List<String> errorMsg = new ArrayList<>();
    private final List<String> warningMsg = new ArrayList<>();
    private final Set<Integer> overStdIndexs = new LinkedHashSet<>();
    private final Set<Object> skipOverPks = new LinkedHashSet<>();

    SumCheckValidateMonster(DynamicObject trip) {
        this.trip = trip;
    }

    void append(String username, String dimensionKey, int detailIndex) {
        indexes.computeIfAbsent(username + "\u0000" + dimensionKey, k -> new ArrayList<>()).add(detailIndex);
    }

    void checkSum() {
        if (trip.getDate("startdate") == null || trip.getDate("enddate") == null) {
            return;
        }
        long tripDays = TimeUnit.MILLISECONDS.toDays(trip.getDate("enddate").getTime() - trip.getDate("startdate").getTime()) + 1;
        DynamicObjectCollection details = trip.getDynamicObjectCollection("entryentity");
        DynamicObject bill = (DynamicObject) trip.getParent();
        ControlMethodEnum level = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(bill.get("company")));
        for (Map.Entry<String, List<Integer>> group : indexes.entrySet()) {
            int days = group.getValue().stream().mapToInt(i -> details.get(i).getInt("daycount")).sum();
            if (days <= tripDays) {
                continue;
            }
            DynamicObject detail = details.get(group.getValue().get(0));
            String message = String.format(ResManager.loadKDString("行程%1$s：%2$s的%3$s天数合计%4$s天，超过行程天数%5$s天。",
                    "SumCheckValidateMonster_0", "fi-er-opplugin"), trip.getInt("seq"), group.getKey().split("\u0000")[0],
                    detail.getDynamicObject("expenseitem").getString("name"), days, tripDays);
            if (level == ControlMethodEnum.STRICT_CONTROL) {
                errorMsg.add(message);
            } else if (level != ControlMethodEnum.NO_CONTROL) {
                warningMsg.add(message);
            }
            for (Integer i : group.getValue()) {
                overStdIndexs.add(i);
                skipOverPks.add(details.get(i).getPkValue());
            }
        }
    }

    List<String> getErrorMsg() {
        return errorMsg;
    }

    List<String> getWarningMsg() {
        return warningMsg;
    }

    Set<Integer> getOverStdIndexs() {
        return overStdIndexs;
    }

    Set<Object> getSkipOverPks() {
        return skipOverPks;
    }
}
