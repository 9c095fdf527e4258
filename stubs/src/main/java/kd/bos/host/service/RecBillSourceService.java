/*
 * Stand-in for the cash application's receipt bill service: sets the source-bill fields that it is
 * sent on the entries of the cas_recbill rows in the store, each entry found by its id.
 */
package kd.bos.host.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class RecBillSourceService {

    @SuppressWarnings("unchecked")
    public void updateEntrySource(List<Map<String, Object>> bills) {
        Map<Long, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> bill : bills) {
            for (Map<String, Object> row : (List<Map<String, Object>>) bill.get("entry")) {
                rows.put(Values.toLong(row.get("entryId")), row);
            }
        }
        for (DynamicObject recBill : Store.get().loadAll("cas_recbill")) {
            boolean changed = false;
            for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                Map<String, Object> row = rows.get(Values.toLong(entry.getPkValue()));
                if (row != null) {
                    row.forEach((k, v) -> {
                        if (!"entryId".equals(k)) {
                            entry.set(k, v);
                        }
                    });
                    changed = true;
                }
            }
            if (changed) {
                Store.get().save(recBill);
            }
        }
    }
}
