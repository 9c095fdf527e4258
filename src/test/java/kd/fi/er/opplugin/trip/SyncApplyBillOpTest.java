/*
 * Runs the sync-apply operation and expects each ticked request or vehicle bill to be checked
 * against the sync rules and the traveller's service account, then pushed. The outcome is reported
 * as one message per bill number, and R4, which is unticked, is never reported.
 */
package kd.fi.er.opplugin.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class SyncApplyBillOpTest {

    /**
     * Rule 91 allows trip requests of company 100, org 101, only for its literal server. Rule 92
     * allows vehicle bills of company 100, with no org given, for the formatted server. Account 81
     * links only user 10 to that server.
     */
    private static final String DATA = """
            {"context": {"traceId": "T3"}, "entities": {
              "er_tripsyncapplybill": [{"id": 1, "serverfield": "%s",
                "reqbillentryentity": [{"reqcheckbox": true, "reqbillno": "R1"}, {"reqcheckbox": true, "reqbillno": "R2"},
                  {"reqcheckbox": true, "reqbillno": "R3"}, {"reqcheckbox": false, "reqbillno": "R4"}],
                "vehiclebillentryentity": [{"vehiclecheckbox": true, "vehiclebillno": "V1"}]}],
              "er_tripreqbill": [{"id": 11, "billno": "R1", "applier": 10, "company": 100, "org": 101},
                {"id": 12, "billno": "R2", "applier": 11, "company": 100, "org": 101},
                {"id": 13, "billno": "R3", "applier": 10, "company": 200, "org": 201},
                {"id": 14, "billno": "R4", "applier": 10, "company": 100, "org": 101}],
              "er_dailyvehiclebill": [{"id": 21, "billno": "V1", "applier": 10, "company": 100, "org": 102}],
              "er_tripsyncbill": [{"id": 91, "server": "DIDI", "formid": "er_tripreqbill", "company": 100, "org": 101},
                {"id": 92, "server": "%1$s", "formid": "er_dailyvehiclebill", "company": 100}],
              "tripsvc_account": [{"id": 81, "server": "%1$s", "user": 10}]}}""";

    /**
     * Drops the "null: " prefix, splits on runs of newlines and sorts into a set, so message order
     * does not matter and repeated messages collapse into one.
     */
    private static TreeSet<String> messages(JSONObject r) {
        return new TreeSet<>(List.of(Host.messages(r).replace("null: ", "").split("\n+")));
    }

    @Test
    void pushesAllowedTickedBills() {
        JSONObject r = Host.run("er_tripsyncapplybill", "syncapplybill", String.format(DATA, "DIDI"));
        // R1 matches rule 91 and user 10's account. R2 fails because applier 11 has no account.
        // R3's company 200 has no rule. V1 matches rule 92.
        assertEquals("[R1:同步成功。, R2:同步失败。, R3:该组织不允许同步当前类型审批单至对应服务商。, V1:同步成功。]",
                messages(r).toString());
        // Three log rows are expected, one fewer than the four messages.
        assertEquals(3, Host.rows(r, "er_trip_log", "added").size());
    }

    @Test
    void aliGetsNoVehicleBills() {
        // Switching every server literal lets rule 91 apply again, and R2 is given applier 10, who
        // holds the account.
        JSONObject r = Host.run("er_tripsyncapplybill", "syncapplybill", String.format(DATA, "ALI")
                .replace("\"DIDI\"", "\"ALI\"").replace("\"R2\", \"applier\": 11", "\"R2\", \"applier\": 10"));
        assertEquals("[R3:该组织不允许同步当前类型审批单至对应服务商。]", messages(r).toString());
        // V1 is ticked and matches rule 92, yet it is neither pushed nor reported.
        assertEquals("[R1, R2]", Host.rows(r, "tripsvc_push", "added").stream()
                .map(o -> ((JSONObject) o).getString("billno")).sorted().toList().toString());
    }
}
