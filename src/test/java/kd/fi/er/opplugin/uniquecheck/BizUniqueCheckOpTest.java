/*
 * Checks how daily apply bill operations maintain the T_ER_UNIQUE_CHECK table, which holds a bill
 * number and third-party code per bill. Save is expected to rewrite the rows of stored bills and
 * insert rows for new ones. A code already held by another row refuses the whole run and leaves no
 * change. A configured entity/field pair changes what is recorded, and delete removes rows.
 */
package kd.fi.er.opplugin.uniquecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class BizUniqueCheckOpTest {

    /**
     * The first `%s` injects an optional config entity, the second the unsaved bills. Row 901
     * still has bill 11's old code OA-11, row 902 carries a stale number for bill 12, and row 903
     * holds OA-7 for bill 7, which is not among the entities.
     */
    private static final String DATA = """
            {"entities": {%s"er_dailyapplybill": [{"id": 11, "billno": "DA-11", "trdbizno": "OA-11N"},
              {"id": 12, "billno": "DA-12"}, {"id": 13, "billno": "DA-13"}]},
             "tables": {"T_ER_UNIQUE_CHECK": [
              {"FID": 901, "FBILLNO": "DA-11", "FTRDBIZNO": "OA-11", "FBILLID": 11},
              {"FID": 902, "FBILLNO": "DA-12-OLD", "FTRDBIZNO": "DA-12-OLD", "FBILLID": 12},
              {"FID": 903, "FBILLNO": "TR-7", "FTRDBIZNO": "OA-7", "FBILLID": 7}]},
             "new": [%s]}""";

    /** The table's rows the run added, changed or deleted: "fbillno/ftrdbizno" each. */
    private static String rows(JSONObject r, String kind) {
        // Changes are keyed by the lower-case table name, and a missing table or kind gives "".
        JSONObject t = r.getJSONObject("changes").getJSONObject("tables").getJSONObject("t_er_unique_check");
        return t == null || t.getJSONArray(kind) == null ? "" : t.getJSONArray(kind).stream()
                .map(o -> ((Map<?, ?>) o).get("fbillno") + "/" + ((Map<?, ?>) o).get("ftrdbizno"))
                .collect(Collectors.joining(","));
    }

    private static JSONObject run(String op, String config, String fresh, Object... ids) {
        // `ids` select the stored bills the operation runs on.
        return Host.run("er_dailyapplybill", op, DATA.formatted(config, fresh), ids);
    }

    @Test
    void saveUpdatesStoredBillsRowsAndInsertsNewOnes() {
        JSONObject r = run("save", "", "{\"billno\": \"DA-21\", \"trdbizno\": \"OA-21\"}, {\"billno\": \"DA-22\"}", 11, 12);
        // Bill 11's row takes its current code OA-11N. Bill 12, which has no code, uses its bill
        // number DA-12 as the code, as does DA-22.
        assertEquals("DA-11/OA-11N,DA-12/DA-12", rows(r, "changed"));
        assertEquals("DA-21/OA-21,DA-22/DA-22", rows(r, "added"));
    }

    @Test
    void duplicateCodeIsRefusedWithItsCodeAndNothingStays() {
        String refused = "第三方单据业务编码重复：OA-7。";
        // DA-32 reuses OA-7 from row 903, so the whole save is refused and even DA-31 is not
        // added.
        JSONObject group = run("save", "", "{\"billno\": \"DA-31\", \"trdbizno\": \"OA-31\"}, {\"billno\": \"DA-32\", \"trdbizno\": \"OA-7\"}", 11);
        assertEquals(refused, group.getString("message"));
        assertEquals("{}", group.getJSONObject("changes").getJSONObject("tables").toString());
        assertEquals("[]", Host.rows(group, "er_dailyapplybill", "added").toString());
        assertEquals(refused, run("submit", "", "{\"billno\": \"DA-32\", \"trdbizno\": \"OA-7\"}", 12).getString("message"));
    }

    @Test
    void configuredFieldIsRecordedAndAnUnlistedEntityOrUnknownFieldRecordsNothing() {
        String cfg = "\"er_stdconfig\": [{\"id\": 5, \"key\": \"uniqueCheckFields\", \"value\": \"%s\"}],";
        // The config value holds comma-separated entity:field pairs. The listed field's value
        // fills both columns, giving OA-11N/OA-11N.
        assertEquals("OA-11N/OA-11N", rows(run("save", cfg.formatted("er_tripreqbill:billno, er_dailyapplybill:trdbizno"), "", 11), "changed"));
        // An entity missing from the list records nothing, and so does an unknown field.
        assertEquals("", rows(run("save", cfg.formatted("er_tripreqbill:billno"), "{\"billno\": \"DA-41\"}", 11), "added"));
        assertEquals("", rows(run("save", cfg.formatted("er_dailyapplybill:nosuchfield"), "{\"billno\": \"DA-41\"}", 11), "added"));
    }

    @Test
    void deleteRemovesRowsByUniqueValueAndByBillKey() {
        // Row 902 matches neither bill 12's number nor a code, only FBILLID 12, yet it is deleted.
        assertEquals("DA-11/OA-11,DA-12-OLD/DA-12-OLD", rows(run("delete", "", "", 11, 12), "deleted"));
        // unique_fix_del removes the table row but is expected to leave bill 12 itself in place.
        JSONObject fix = run("unique_fix_del", "", "", 12);
        assertEquals("DA-12-OLD/DA-12-OLD", rows(fix, "deleted"));
        assertEquals("[]", Host.rows(fix, "er_dailyapplybill", "deleted").toString());
    }
}
