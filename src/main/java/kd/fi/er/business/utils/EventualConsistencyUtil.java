/*
 * Builds and sends requests that set or clear the source-bill fields on receipt-bill entries
 * linked to repayment bills. Both public entry points share sourceRows and differ only in the link
 * flag. True writes the repayment bill's id, number and type; false writes 0, "" and "". The
 * result goes to the cas RecBillSourceService updateEntrySource call, which is skipped when the
 * list is null or empty.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 还款单关联收款单的最终一致性：收款单（出纳 cas_recbill）分录上的来源单据信息交出纳服务更新。
 */
public final class EventualConsistencyUtil {

    private EventualConsistencyUtil() {
    }

    /**
     * 提交、审核：手工关联收款单的还款单，其收款单分录记本单为来源单据。
     */
    public static void invokeCasWhenSubmitOrAudit(DynamicObject[] bills) {
        invoke(sourceRows(bills, true));
    }

    /**
     * 撤销提交、反审核：手工关联收款单的还款单，其收款单分录清空来源单据。
     */
    public static void invokeCasWhenUnsubmitOrUnaudit(DynamicObject[] bills) {
        invoke(sourceRows(bills, false));
    }

    /**
     * 交出纳更新收款单分录，每项为 {id: 还款单ID, entry: [{entryId, e_sourcebillid, e_corebillno, e_corebilltype, e_sourcebillentryid}]}。
     */
    public static void invoke(List param) {
        // A null or empty list sends nothing, so a batch with no manually linked bills makes no
        // remote call.
        if (param != null && !param.isEmpty()) {
            DispatchServiceHelper.invokeBizService("fi", "cas", "RecBillSourceService", "updateEntrySource", param);
        }
    }

    private static List<Map<String, Object>> sourceRows(DynamicObject[] bills, boolean link) {
        List<Map<String, Object>> param = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection recentry = bill.getDynamicObjectCollection("recentry");
            // The first recentry row's ismanualrelated flag decides for the whole bill, and bills
            // with no receipt rows are skipped.
            if (recentry.isEmpty() || !recentry.get(0).getBoolean("ismanualrelated")) {
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject rec : recentry) {
                // Each receipt bill is loaded from cache by its id, and an id that loads nothing
                // is skipped. The bill is still added, possibly with an empty entry list.
                DynamicObject recBill = BusinessDataServiceHelper.loadSingleFromCache(rec.getLong("recbillid"), "cas_recbill");
                if (recBill == null) {
                    continue;
                }
                for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                    // Each entry of the loaded receipt bill gets a row; no entry is filtered out.
                    Map<String, Object> row = new HashMap<>(8);
                    row.put("entryId", entry.getPkValue());
                    row.put("e_sourcebillid", link ? bill.getPkValue() : 0);
                    row.put("e_corebillno", link ? bill.getString("billno") : "");
                    row.put("e_corebilltype", link ? bill.getDynamicObjectType().getName() : "");
                    // Linking writes -1 as the source entry id and unlinking writes 0.
                    row.put("e_sourcebillentryid", link ? -1 : 0);
                    rows.add(row);
                }
            }
            // One map per repayment bill, with keys id and entry, in the shape described on
            // invoke.
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", bill.getPkValue());
            map.put("entry", rows);
            param.add(map);
        }
        return param;
    }
}
