/*
 * Drives operations on reimbursement and trip-request bills and checks the chat messages pushed to
 * pages. pushed turns each added gai_chat_message row into a "page type data" string. PEOPLE and
 * REQUESTS are JSON fragments spliced into the entity map, so each test closes the braces itself.
 * The manualpay tests check payment summaries. The trip-request tests vary the
 * ai.h5.IntelligentTravelModes value in er_stdconfig: mode 2 sends login prompts and records
 * approvals, and mode 1 plans trips.
 */
package kd.fi.er.opplugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErSendMsgOpTest {

    /**
     * The trailing comma is needed because each test appends more entity arrays after this
     * fragment.
     */
    private static final String PEOPLE = """
            "bos_user": [{"id": 7, "name": "张三"}],
            "bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}],
            "er_expenseitemedit": [{"id": 31, "name": "住宿费"}, {"id": 32, "name": "交通费"}],
            "bd_admindivision": [{"id": 61, "name": "深圳"}, {"id": 62, "name": "北京"}],
            """;

    /** Each pushed message as "page type data". */
    private static List<String> pushed(JSONObject r) {
        return Host.rows(r, "gai_chat_message", "added").stream().map(o -> {
            // The message column holds a JSON string, so it is parsed again to read its type and
            // data.
            JSONObject m = JSON.parseObject(((JSONObject) o).getString("message"));
            return ((JSONObject) o).getString("pageid") + " " + m.getString("type") + " " + m.getString("data");
        }).collect(Collectors.toList());
    }

    @Test
    void manualPayOfTripReimbursementSendsSummaryToBillsWithSession() {
        // Only bill 11 has an er_chat_history row, and exactly one push is expected, so bill 12
        // sends nothing.
        JSONObject r = Host.run("er_tripreimbursebill", "manualpay", "{\"entities\": {" + PEOPLE + """
                "er_tripreimbursebill": [
                  {"id": 11, "billno": "TR-01", "applier": 7, "currency": 1, "amount": 2450.5, "encashamount": 2000,
                   "tripentry": [{"entryentity": [
                     {"expenseitem": 31, "entryamount": 800, "orderformid": "er_hotelbill"},
                     {"expenseitem": 32, "entryamount": 1200.5, "orderformid": "er_planebill"},
                     {"expenseitem": 32, "entryamount": 50}]}],
                   "writeoffapply": [{"applybillno": "A001", "sourceapplybillid": 501}, {"applybillno": "A002", "sourceapplybillid": 502}]},
                  {"id": 12, "billno": "TR-02", "applier": 7, "currency": 1, "amount": 300}],
                "er_chat_history": [{"id": 90, "number": "S-1", "identifytype": "page-1", "billtype": "er_tripreimbursebill", "billid": 11}]}}""");
        List<String> sent = pushed(r);
        assertEquals(1, sent.size());
        // Cutting the fixed page and type prefix leaves the data JSON, so this also requires the
        // type to be subsidyIntoAccount.
        JSONObject data = JSON.parseObject(sent.get(0).substring("page-1 subsidyIntoAccount ".length()));
        assertEquals("tripReimbrsePayInfo", data.getString("title"));
        // One hotel row of 800 and one plane row of 1200.5 give counts of 1 each, while vehicle
        // stays at 0. The amount 2450.5 is shown with the currency sign and two decimals as
        // ¥2,450.50. reqUrl joins both source apply ids, 501 and 502.
        assertEquals(new TreeSet<>(List.of("hotelCount 1", "hotelAmount 800", "planeCount 1", "planeAmount 1200.5", "vehicleCount 0",
                "vehicleAmount 0", "reimburseAmount ¥2,450.50", "billNo TR-01", "reqBillNos A001,A002", "encashamount ¥2,000.00",
                "url #/form/er_tripreimbursebill_mob?pkId=11", "reqUrl #/form/er_tripreqbill_mob?pkId=501,502", "items")),
                new TreeSet<>(List.of(data.getString("summary").replaceAll("items [^;]*", "items").split("; "))));
    }

    @Test
    void manualPayOfDailyReimbursementSumsAmountsPerExpenseItem() {
        JSONObject r = Host.run("er_dailyreimbursebill", "manualpay", "{\"entities\": {" + PEOPLE + """
                "er_dailyreimbursebill": [{"id": 21, "billno": "DR-01", "applier": 7, "currency": 1, "reimburseamount": 1234.5,
                  "expenseentryentity": [{"expenseitem": 31, "expenseamount": 1000}, {"expenseitem": 32, "expenseamount": 200},
                                         {"expenseitem": 31, "expenseamount": 34.5}]}],
                "er_chat_history": [{"id": 91, "number": "S-2", "identifytype": "page-2", "billtype": "er_dailyreimbursebill", "billid": 21}]}}""");
        // Rows with the same expense item are added together: 1000 + 34.5 = 1034.5 for item 31,
        // and 200 for item 32, listed in first-seen order. A bill with no encashamount shows
        // ¥0.00.
        assertEquals(List.of("page-2 subsidyIntoAccount {\"summary\":\"billNo DR-01; reimburseAmount ¥1,234.50; encashamount ¥0.00; "
                + "items [{\\\"name\\\":\\\"住宿费\\\",\\\"amount\\\":\\\"¥1,034.50\\\"},{\\\"name\\\":\\\"交通费\\\",\\\"amount\\\":\\\"¥200.00\\\"}]; "
                + "url #/form/er_dailyreimbursebill_mob?pkId=21\",\"title\":\"dailyReimbrsePayInfo\"}"), pushed(r));
    }

    /**
     * Bill 43 has no chat history. History 95 already holds one user entry, so entries appended to
     * it start after seq 1.
     */
    private static final String REQUESTS = """
            "er_tripreqbill": [
              {"id": 41, "billno": "TA-01", "applier": 7, "createtime": "2025-03-01",
               "tripentry": [{"from": 61, "to": 62, "startdate": "2025-03-10", "enddate": "2025-03-13"}]},
              {"id": 42, "billno": "TA-02", "applier": 7, "createtime": "2025-03-02",
               "tripentry": [{"from": 62, "to": 62, "startdate": "2025-03-11", "enddate": "2025-03-11"}]},
              {"id": 43, "billno": "TA-03", "applier": 7}],
            "er_chat_history": [
              {"id": 94, "number": "S-41", "identifytype": "page-41", "billtype": "er_tripreqbill", "billid": 41},
              {"id": 95, "number": "S-42", "identifytype": "page-42", "billtype": "er_tripreqbill", "billid": 42,
               "entryentity": [{"msgtype": "text", "type": "user", "msg": "hi"}]}],
            """;

    @Test
    void modeTwoPromptsLoginOnSubmitAndStoresApprovalWithTipsCardWhenPageIsClosed() {
        // Only page-41 has a bos_session_view row, so page-42 counts as closed here.
        String data = "{\"entities\": {" + PEOPLE + REQUESTS + """
                "bos_session_view": [{"id": 81, "pageid": "page-41"}],
                "er_stdconfig": [{"id": 71, "key": "ai.h5.IntelligentTravelModes", "value": "2"}]}}""";
        // Submit pushes a checkIsVip prompt to both pages with history, open or closed, and
        // nothing for bill 43.
        assertEquals(List.of("page-41 tripLoginInfo {\"type\":\"checkIsVip\",\"userId\":0}",
                "page-42 tripLoginInfo {\"type\":\"checkIsVip\",\"userId\":0}"), pushed(Host.run("er_tripreqbill", "submit", data)));

        JSONObject r = Host.run("er_tripreqbill", "audit", data);
        // On audit only the open page-41 receives pushes: a markdown card naming the applier, the
        // submit time and a link to bill 41, then an approveType message.
        assertEquals(List.of("page-41 createSingle [{\"type\":\"markdown\",\"content\":\"张三于2025-03-01提交的出差申请单"
                + "<a href=\\\"mobile.html?form=er_tripreqbill_mob&pkId=41\\\">TA-01</a>审核通过。\"}]",
                "page-41 tripLoginInfo {\"type\":\"approveType\",\"userId\":0}"), pushed(r));
        // The changed history belongs to the closed page-42. Its existing entry keeps seq 1,
        // followed by a done robot entry whose message is 53 characters long and a tipsCard tagged
        // with bill id 42 and the bill type.
        JSONArray chat = Host.rows(r, "er_chat_history", "changed").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("[1, 2, 3]", chat.stream().map(e -> ((JSONObject) e).getString("seq")).collect(Collectors.toList()).toString());
        JSONObject done = chat.getJSONObject(1);
        assertEquals("done robot 53", done.getString("msgtype") + " " + done.getString("type") + " " + done.getString("msg").length());
        assertEquals("tipsCard {\"billId\":42,\"billType\":\"er_tripreqbill\"}", chat.getJSONObject(2).getString("msgtype") + " "
                + chat.getJSONObject(2).getString("msg_tag"));
    }

    @Test
    void modeOnePlansTripWithAgentsOrReportsFailedPlan() {
        // Both pages are open in this mode-1 run.
        JSONObject r = Host.run("er_tripreqbill", "audit", "{\"entities\": {" + PEOPLE + REQUESTS + """
                "bos_session_view": [{"id": 81, "pageid": "page-41"}, {"id": 82, "pageid": "page-42"}],
                "er_stdconfig": [{"id": 71, "key": "ai.h5.IntelligentTravelModes", "value": "1"}]}}""");
        // One plan is stored, for session S-41 and bill 41, holding a transport agent row followed
        // by a hotel agent row, each with entrystatus 1.
        JSONArray plans = Host.rows(r, "er_agent_recommendplan", "added");
        assertEquals(1, plans.size());
        assertEquals("S-41 41 [1 er_agent_transport 1, 2 er_agent_hotel 1]", plans.getJSONObject(0).getString("sessionid") + " "
                + plans.getJSONObject(0).getString("billid") + " " + plans.getJSONObject(0).getJSONArray("entryentity").stream()
                .map(e -> ((JSONObject) e).getString("seq") + " " + ((JSONObject) e).getString("agentnumber") + " "
                        + ((JSONObject) e).getString("entrystatus")).collect(Collectors.toList()));
        List<String> sent = pushed(r);
        // The first 16 characters are exactly "page-41 tripCard", so only the page and type of
        // that push are checked.
        assertEquals("page-41 tripCard", sent.stream().filter(s -> s.contains("tripCard")).map(s -> s.substring(0, 16)).findFirst().orElse(""));
        // Page-42 pushes, reduced to page and type, are expected as createSingle, create and then
        // two thinkCard messages.
        assertEquals(List.of("page-42 createSingle", "page-42 create", "page-42 thinkCard", "page-42 thinkCard"),
                sent.stream().filter(s -> s.startsWith("page-42")).map(s -> s.replaceAll("^(\\S+ \\S+).*", "$1")).collect(Collectors.toList()));
        // The last push overall carries the data title 行程规划失败, the failed-plan report.
        assertEquals("行程规划失败", JSON.parseObject(sent.get(sent.size() - 1).replaceAll("^\\S+ \\S+ ", "")).getString("title"));
    }
}
