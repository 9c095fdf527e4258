/*
 * Checks that the trip reimbursement bill's save refuses a bill whose comment holds a word from
 * the sensitivewords config, and a bill naming an order already reimbursed by another bill. One
 * detail row may list several orders separated by commas, so TR2 is refused for O2 even though O1
 * is free. TR3 passes because O3's reimbillno is TR3 itself, leaving 11 and 13 as the successful
 * ids.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripReimburseSaveOpTest {

    @Test
    void saveRefusesOrdersReimbursedByAnotherBillAndSensitiveWords() {
        JSONObject r = Host.run("er_tripreimbursebill", "save", """
                {"entities": {
                  "er_stdconfig": [{"key": "sensitivewords", "value": "回扣,红包"}],
                  "er_allorderbill": [{"id": 1, "ordernum": "O1", "isreimburse": false},
                    {"id": 2, "ordernum": "O2", "isreimburse": true, "reimbillno": "TR9"},
                    {"id": 3, "ordernum": "O3", "isreimburse": true, "reimbillno": "TR3"}],
                  "er_tripreimbursebill": [
                    {"id": 11, "billno": "TR1", "tripentry": [{"entryentity": [{"ordernum": "O1"}]}]},
                    {"id": 12, "billno": "TR2", "tripentry": [{"entryentity": [{"ordernum": "O1,O2"}]}]},
                    {"id": 13, "billno": "TR3", "tripentry": [{"entryentity": [{"id": 3, "ordernum": "O3"}]}]},
                    {"id": 14, "billno": "TR4", "comment": "含红包"},
                    {"id": 15, "billno": "TR5", "tripentry": [{"entryentity": [{"ordernum": "O2"}]}]}]}}""");
        assertEquals("TR4: 事由含敏感词“红包”，请修改。\nTR2: 订单O2已报销，请勿重复报销。\nTR5: 订单O2已报销，请勿重复报销。\n",
                Host.messages(r));
        assertEquals("[11,13]", r.getJSONArray("successPkIds").toString());
    }
}
