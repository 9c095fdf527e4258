/*
 * Tests submit of the international trip request. Detail rows without an amount are dropped and
 * renumbered unless the orientryamount config is "true". Each trip needs ordered start and end
 * dates, currencies must agree, and a source bill may have only one change bill in approval at a
 * time. entries reads id and seq of the first trip's detail rows for the comparisons.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripReqInterSubmitOpTest {

    /**
     * %s is the orientryamount_of_tripreimbill value. C1 is a change bill of source 9 already in
     * status C, so C2 for the same source is refused, while C3, for source 8, passes.
     */
    private static final String DATA = """
            {"entities": {"er_stdconfig": [{"key": "orientryamount_of_tripreimbill", "value": "%s"}], "er_tripreqbill_inter": [
              {"id": 1, "billno": "TR1", "biztype": "1", "tripentry": [{"startdate": "2024-05-03", "enddate": "2024-05-05",
                "entryentity": [{"id": 111, "orientryamount": 0}, {"id": 112, "orientryamount": 30}, {"id": 113}, {"id": 114, "orientryamount": 50}]},
                {"startdate": "2024-05-10", "enddate": "2024-05-12"}]},
              {"id": 2, "billno": "TR2", "tripentry": [{"startdate": "2024-06-03", "enddate": "2024-06-01"}, {"startdate": "2024-06-03"}]},
              {"id": 3, "billno": "TR3"},
              {"id": 4, "billno": "TR4", "tripentry": [{"startdate": "2024-06-03", "enddate": "2024-06-04",
                "entryentity": [{"orientryamount": 5, "entrycurrency": 1}, {"orientryamount": 5, "entrycurrency": 2}]}]},
              {"id": 5, "billno": "C1", "billstatus": "C", "biztype": "2", "sourcebillid": "9"},
              {"id": 6, "billno": "C2", "billstatus": "A", "biztype": "2", "sourcebillid": "9", "tripentry": [{"startdate": "2024-05-03", "enddate": "2024-05-04"}]},
              {"id": 7, "billno": "C3", "billstatus": "A", "biztype": "2", "sourcebillid": "8", "tripentry": [{"startdate": "2024-07-03", "enddate": "2024-07-04"}]}],
              "bd_currency": [{"id": 1}, {"id": 2}]}}""";

    private static String entries(JSONObject bill) {
        StringBuilder sb = new StringBuilder();
        bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").forEach(o ->
                sb.append(((JSONObject) o).getString("id")).append(':').append(((JSONObject) o).getString("seq")).append(' '));
        return sb.toString().trim();
    }

    @Test
    void submitDropsEmptyRowsAndChecksTrips() {
        // Bill 5 (C1) is left out of the ids, so it only stays in store. Bill 1 keeps rows 112 and
        // 114, renumbered 1 and 2, and drops 111 (amount 0) and 113 (no amount). Its rstartdate is
        // the first trip's start and its renddate is the second trip's end.
        JSONObject r = Host.run("er_tripreqbill_inter", "submit", DATA.formatted("false"), 1, 2, 3, 4, 6, 7);
        assertEquals("TR3: 请至少录入一段行程。\nTR4: 费用明细的币种须一致，请修改。\nTR2: 行程1：开始日期不能晚于结束日期。\n"
                + "TR2: 行程2：请录入开始日期和结束日期。\nC2: 原单已有其他变更单在审批中，不能提交。\n", Host.messages(r));
        assertEquals("[1, 7]", r.getString("successPkIds"));
        JSONObject bill = Host.rows(r, "er_tripreqbill_inter", "changed").getJSONObject(0);
        assertEquals("112:1 114:2 2024-05-03 00:00:00 2024-05-12 00:00:00",
                entries(bill) + " " + bill.getString("rstartdate") + " " + bill.getString("renddate"));
    }

    @Test
    void settingKeepsRowsWithoutAmount() {
        // With the config set to "true", all four rows stay, including the 0 and missing amounts,
        // and they keep seq 1 to 4.
        JSONObject r = Host.run("er_tripreqbill_inter", "submit", DATA.formatted("true"), 1);
        assertEquals("111:1 112:2 113:3 114:4", entries(Host.rows(r, "er_tripreqbill_inter", "changed").getJSONObject(0)));
    }
}
