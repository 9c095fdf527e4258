/*
 * Confirms trip checking bills and expects the selected bills to pull in others sharing their
 * number prefix. Each bill is matched to a service-side record, one trip log is written per prefix
 * group with the group's summed amount, and bills are moved to status 3 by that matching. A bill
 * with no service record is reported without a bill key.
 */
package kd.fi.er.opplugin.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class CheckingBillConfirmOpTest {

    /**
     * `%1$s` is the number prefix and `%2$s` the server. Service records exist for A-1 and A-2
     * only, and bill 4's "AX" prefix sits beside group A without joining it.
     */
    private static final String DATA = """
            {"context": {"traceId": "T4"}, "entities": {
              "er_checkingbill": [
                {"id": 1, "billnum": "%1$sA-1", "billstatusname": "1", "server": "%2$s", "settlementamount": 100, "formid": "er_flightdetail"},
                {"id": 2, "billnum": "%1$sA-2", "billstatusname": "1", "server": "%2$s", "settlementamount": 50, "formid": "er_flightdetail"},
                {"id": 3, "billnum": "%1$sB-1", "billstatusname": "1", "server": "%2$s", "settlementamount": 70, "formid": "er_flightdetail"},
                {"id": 4, "billnum": "%1$sAX-1", "billstatusname": "1", "server": "%2$s", "settlementamount": 9, "formid": "er_flightdetail"}],
              "er_flightdetail": [{"id": 51, "checkingbillnum": "%1$sA-1", "ordernum": "FL-001", "batchno": "%1$sA-1"}],
              "tripsvc_bill": [{"id": 61, "server": "%2$s", "billnum": "%1$sA-1", "amount": 100},
                {"id": 62, "server": "%2$s", "billnum": "%1$sA-2", "amount": 50}]}}""";

    @Test
    void confirmsHeldPrefixGroups() {
        // Only bills 1 and 3 are passed, yet bill 2 is expected confirmed with bill 1 as part of
        // group 23A.
        JSONObject r = Host.run("er_checkingbill", "confirm", String.format(DATA, "23", "DIDI"), 1, 3);
        // Bill 23B-1 has no service record, so it is reported and stays unchanged.
        assertEquals("null: unknown bill 23B-1\n", Host.messages(r));
        JSONArray changed = Host.rows(r, "er_checkingbill", "changed");
        assertEquals("1 3 2 3", changed.getJSONObject(0).getString("id") + " " + changed.getJSONObject(0).getString("billstatusname")
                + " " + changed.getJSONObject(1).getString("id") + " " + changed.getJSONObject(1).getString("billstatusname"));
        JSONArray logs = Host.rows(r, "er_trip_log", "added");
        // The group amounts are 100+50=150 for 23A and 70 for 23B. The two logs carry different
        // statuses, A for the fully matched group and B for the group with the unknown bill.
        assertEquals("[23A A 150, 23B B 70]", logs.stream().map(o -> (JSONObject) o).map(o -> o.getString("billno") + " "
                + o.getString("status") + " " + JSON.parseObject(o.getString("requestdata_tag")).getString("amount")).sorted().toList().toString());
    }

    @Test
    void ctripNumbersDropBusinessType() {
        // The replacements turn the numbers into FLT23A1, FLT23A2 and HTL23A1. Bill 4's "23AX-1"
        // is untouched because it holds no "23A-".
        String data = String.format(DATA, "23", "XIECHENG").replace("23A-", "FLT23A").replace("23B-", "HTL23A");
        JSONObject r = Host.run("er_checkingbill", "confirm", data.replace("\"amount\": 50}", "\"amount\": 50},"
                + "{\"id\": 63, \"server\": \"XIECHENG\", \"billnum\": \"HTL23A1\", \"amount\": 70}"), 1);
        assertEquals("", Host.messages(r));
        // With a service record added for HTL23A1, only bill 1 passed and no message, two bills
        // are expected to reach status 3.
        assertEquals(2, Host.rows(r, "er_checkingbill", "changed").stream()
                .filter(o -> "3".equals(((JSONObject) o).getString("billstatusname"))).count());
    }
}
