/*
 * Audits a stakeholder change bill and expects each change entry's new applier and stakeholders to
 * be written to the daily apply bill named by `oribillid`. An entry is skipped when a botp_bflink
 * row shows its original bill already sourced a stakeholder change bill.
 */
package kd.fi.er.opplugin.stakeholderchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErstakeholderWriteBackOpTest {

    @Test
    void auditWritesApplierAndStakeholdersBackUnlessOriginalAlreadyMadeSuchBill() {
        // Entry 1 sets applier 11 and owners [12,13]. Entry 2 has no `applierafter`, so applier 10
        // stays while owners become [13]. Entry 3 is skipped because link 90 has bill 3 as its
        // source, so only bills 1 and 2 are expected changed.
        JSONObject r = Host.run("er_stakeholderchangebill", "audit", """
                {"entities": {"er_dailyapplybill": [{"id": 1, "applier": 10, "projectower": [10]},
                    {"id": 2, "applier": 10, "projectower": [10, 11]}, {"id": 3, "applier": 10}],
                  "botp_bflink": [{"id": 90, "sourceentity": "er_dailyapplybill", "sourceid": 3, "targetentity": "er_stakeholderchangebill"}],
                  "er_stakeholderchangebill": [{"id": 7, "changeentryentity": [
                    {"oribilltype": "er_dailyapplybill", "oribillid": 1, "applierafter": 11, "stakeholderafter": [12, 13]},
                    {"oribilltype": "er_dailyapplybill", "oribillid": 2, "stakeholderafter": [13]},
                    {"oribilltype": "er_dailyapplybill", "oribillid": 3, "applierafter": 12}]}]}}""");
        assertEquals("[1 11 [12,13], 2 10 [13]]", Host.rows(r, "er_dailyapplybill", "changed").stream().map(o -> (JSONObject) o)
                .map(o -> o.getString("id") + " " + o.getString("applier") + " " + o.getString("projectower")).toList().toString());
    }
}
