/*
 * Checks that saving reimbursement tips refuses a bill with no tips rows, and that saving sets
 * isfirstlogin to "0" on first-login records of pages tied to the saved bills' types. T1's trip
 * grid type resets both 101 and the mobile page 102, and T3 resets 103. Record 104 stays unchanged
 * because no saved bill names its page.
 */
package kd.fi.er.opplugin.web.tips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ReimburseTipsOpTest {

    @Test
    void saveRefusesBillWithoutTipsAndResetsFirstLoginOfNamedPages() {
        JSONObject r = Host.run("er_reimburse_tips", "save", """
                {"entities": {
                  "er_reimburse_tips": [
                    {"id": 1, "billno": "T1", "tipsinfoentry": [{"billtype": "er_tripreimbill_grid"}]},
                    {"id": 2, "billno": "T2"},
                    {"id": 3, "billno": "T3", "tipsinfoentry": [{"billtype": "er_dailyreimbursebill"}]}],
                  "bos_devp_firstlogin": [
                    {"id": 101, "pageid": "er_tripreimbill_grid", "isfirstlogin": "1"},
                    {"id": 102, "pageid": "er_tripreim_grid_mb", "isfirstlogin": "1"},
                    {"id": 103, "pageid": "er_dailyreimbursebill", "isfirstlogin": "1"},
                    {"id": 104, "pageid": "er_publicreimbursebill", "isfirstlogin": "1"}]}}""");
        assertEquals("T2: 请填写“提示信息”第1行:“单据”“提示内容”。\n", Host.messages(r));
        Map<Long, String> flags = new TreeMap<>();
        Host.rows(r, "bos_devp_firstlogin", "changed")
                .forEach(o -> flags.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getString("isfirstlogin")));
        assertEquals(Map.of(101L, "0", 102L, "0", 103L, "0"), flags);
    }
}
