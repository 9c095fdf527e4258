/*
 * Writes bill usage back onto billing pools. execWriteOff loads all referenced pools in one cached
 * batch. For each argument it replaces that bill's row in the pool's voucherentity, or only
 * removes the row when releasing. It then recomputes oriusedamount as the sum of the rows and
 * derives reimstatus. All loaded pools are saved together at the end. Arguments for the same pool
 * act on one shared loaded object, so later arguments see earlier changes.
 */
package kd.fi.er.business.billingpool.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

/**
 * 账单池对外接口
 */
public final class BillingPoolAPI {

    private BillingPoolAPI() {
    }

    /**
     * 回写账单池：每张单据在关联单据分录（voucherentity）占一行及其所用金额，已报销金额为各行之和；
     * 报销状态：无关联单据为未报销，提交为报销中，其余为已报销（多次报销且尚有余额为部分报销）。已不存在的账单池略过。
     */
    public static void execWriteOff(List<BillingWrtieBackArgs> args) {
        // An empty list returns before any load or save.
        if (args.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> pools = BusinessDataServiceHelper.loadFromCache(
                args.stream().map(BillingWrtieBackArgs::getPoolId).distinct().toArray(), "er_billingpool");
        for (BillingWrtieBackArgs arg : args) {
            DynamicObject pool = pools.get(arg.getPoolId());
            // Pools that no longer exist are skipped without error.
            if (pool == null) {
                continue;
            }
            DynamicObjectCollection rows = pool.getDynamicObjectCollection("voucherentity");
            // Removing first keeps at most one row per bill and entity, so submitting again
            // replaces the amount instead of adding to it.
            rows.removeIf(row -> row.getLong("relbillid") == arg.getBillId() && arg.getEntityId().equals(row.getString("entityid")));
            if (!arg.isRelease()) {
                DynamicObject row = rows.addNew();
                row.set("relbillid", arg.getBillId());
                row.set("entityid", arg.getEntityId());
                row.set("relbillno", arg.getBillNo());
                row.set("usedamount", arg.getAmount());
            }
            // For example, rows of 300 and 200 give an oriusedamount of 500; no rows give zero.
            BigDecimal used = rows.stream().map(row -> row.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            pool.set("oriusedamount", used);
            // Checks run in order: no rows gives unreim, a submit operation gives submit, and a
            // multi-reimburse pool whose balance exceeds used gives doingreim. Otherwise the
            // status is donereim. For example, balance 1000 with used 500 on an audit gives
            // doingreim, and balance 500 gives donereim.
            String status = "donereim";
            if (rows.isEmpty()) {
                status = "unreim";
            } else if ("submit".equals(arg.getOpType())) {
                status = "submit";
            } else if (pool.getBoolean("ismutilreimburse") && pool.getBigDecimal("oribalanceamount").compareTo(used) > 0) {
                status = "doingreim";
            }
            pool.set("reimstatus", status);
        }
        SaveServiceHelper.save(pools.values().toArray(new DynamicObject[0]));
    }
}
