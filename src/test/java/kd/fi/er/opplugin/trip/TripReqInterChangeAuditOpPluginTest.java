/*
 * Runs operations on trip change bills (biztype 2), which point to their source request through
 * `sourcebillid`. Auditing a change is expected to merge its trips and entries into the source,
 * update the source's header and add a record bill. Other operations are expected to set only the
 * source's `changestatus`, from the changed bill's own status and that of a sibling change bill.
 */
package kd.fi.er.opplugin.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripReqInterChangeAuditOpPluginTest {

    /**
     * The source's trip 11 holds entries 111 and 112, trip 12 stands alone, and `applyamount`
     * starts at 800.
     */
    private static final String SOURCE = """
            {"id": 1, "billno": "TR1", "billstatus": "E", "biztype": "1", "multitravelers": [10], "applyamount": 800,
             "tripentry": [{"id": 11, "startdate": "2024-05-01", "enddate": "2024-05-03", "tripamount": 300,
                 "entryentity": [{"id": 111, "orientryamount": 100}, {"id": 112, "orientryamount": 200}]},
               {"id": 12, "startdate": "2024-05-10", "enddate": "2024-05-12", "tripamount": 500}]}""";

    @Test
    void auditMergesTripsIntoSource() {
        // Trip 21 replaces trip 11 through `sourcetripid`, and entry 211 replaces 111 through
        // `sourceentryid`. Entry 212 and trip 22 have no source and are new.
        JSONObject r = Host.run("er_tripreqbill_inter", "audit", "{\"entities\": {\"er_tripreqbill_inter\": [" + SOURCE + """
                , {"id": 2, "billno": "TR1-C1", "billstatus": "C", "biztype": "2", "sourcebillid": "1", "multitravelers": [10, 11],
                 "tripentry": [{"id": 21, "sourcetripid": 11, "startdate": "2024-05-02", "enddate": "2024-05-04", "tripamount": 400,
                     "entryentity": [{"id": 211, "sourceentryid": 111, "orientryamount": 150}, {"id": 212, "orientryamount": 250}]},
                   {"id": 22, "startdate": "2024-05-20", "enddate": "2024-05-21", "tripamount": 100}]}]}}""", 2);
        JSONObject rec = Host.rows(r, "er_tripreqbill_inter", "added").getJSONObject(0);
        assertEquals("3I1", rec.getString("biztype") + rec.getString("billstatus") + rec.getString("sourcebillid"));
        JSONObject source = Host.rows(r, "er_tripreqbill_inter", "changed").getJSONObject(0);
        // The begin date follows trip 11's new start and the end date trip 22's end. Apply amount
        // is 400+500+100=1000, and the travellers come from the change bill.
        assertEquals("2 2024-05-02 00:00:00 2024-05-21 00:00:00 1000 [10,11]", source.getString("changestatus") + " "
                + source.getString("tripbegindate") + " " + source.getString("tripenddate") + " " + source.getString("applyamount")
                + " " + source.getString("multitravelers"));
        JSONArray trips = source.getJSONArray("tripentry");
        // Source trip ids 11 and 12 keep their places and the new trip is appended third.
        assertEquals("11 12 400 100", trips.getJSONObject(0).getString("id") + " " + trips.getJSONObject(1).getString("id")
                + " " + trips.getJSONObject(0).getString("tripamount") + " " + trips.getJSONObject(2).getString("tripamount"));
        JSONArray entries = trips.getJSONObject(0).getJSONArray("entryentity");
        // Trip 11 ends with two entries: 111 is updated to 150 and 212's 250 is added, so the old
        // entry 112 (200) is not kept.
        assertEquals("2 111 150 250", entries.size() + " " + entries.getJSONObject(0).getString("id") + " "
                + entries.getJSONObject(0).getString("orientryamount") + " " + entries.getJSONObject(1).getString("orientryamount"));
    }

    /**
     * Builds the source plus change bills 2 (status `changeStatus`) and 3 (status
     * `siblingStatus`), runs `op` on bill 2 only, and returns the source's `changestatus`, or
     * "unchanged" when bill 1 is not in the changed rows.
     */
    private static String statusAfter(String op, String siblingStatus, String changeStatus) {
        JSONObject r = Host.run("er_tripreqbill_inter", op, "{\"entities\": {\"er_tripreqbill_inter\": [" + SOURCE + """
                , {"id": 2, "billno": "C1", "billstatus": "%s", "biztype": "2", "sourcebillid": "1"},
                  {"id": 3, "billno": "C2", "billstatus": "%s", "biztype": "2", "sourcebillid": "1"}]}}"""
                .formatted(changeStatus, siblingStatus), 2);
        return Host.rows(r, "er_tripreqbill_inter", "changed").stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("id") == 1)
                .map(o -> o.getString("changestatus")).findFirst().orElse("unchanged");
    }

    @Test
    void otherOperationsWriteChangeStatus() {
        // For delete, the result depends on the sibling: B gives 1 and E gives 2. Noapproval
        // writes a single space, and closebill gives 2.
        assertEquals("1", statusAfter("delete", "B", "A"));
        assertEquals("2", statusAfter("delete", "E", "A"));
        assertEquals(" ", statusAfter("noapproval", "B", "B"));
        assertEquals("2", statusAfter("closebill", "B", "C"));
        // Save writes 1 from status D but leaves the source untouched from status C.
        assertEquals("1", statusAfter("save", "B", "D"));
        assertEquals("unchanged", statusAfter("save", "B", "C"));
    }
}
