/*
 * Stand-in for the platform's business flow tracker: the links from source bills to the bills
 * drawn from them, kept as rows of the entity botp_bflink in the data file
 * ({"sourceentity": ..., "sourceid": ..., "targetentity": ..., "targetid": ...}).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** The bills drawn from the given source bills, target entity to their ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sourceentity", "=", sourceEntity).and("sourceid", "in", Arrays.asList(sourceIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_bflink", "targetentity,targetid", filter.toArray())) {
            targets.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(Values.toLong(link.get("targetid")));
        }
        return targets;
    }
}
