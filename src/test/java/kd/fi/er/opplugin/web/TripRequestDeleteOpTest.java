/*
 * Checks that trip request delete refuses a change bill when its company's tripchangedelete
 * parameter is true, and refuses any bill named by an order's oabillnum. TR2 is a change bill but
 * belongs to company 200, which has no such parameter, so TR1 and TR2 are the two deleted rows.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripRequestDeleteOpTest {

    @Test
    void deleteRefusesChangeBillsOfForbiddingCompanyAndBillsWithTripOrders() {
        JSONObject r = Host.run("er_tripreqbill", "delete", """
                {"entities": {"bos_sysparameter": [{"id": 1, "app": "er", "org": 100, "key": "tripchangedelete", "value": true}],
                  "er_allorderbill": [{"id": 50, "oabillnum": "TR4"}],
                  "er_tripreqbill": [{"id": 1, "billno": "TR1", "company": 100}, {"id": 2, "billno": "TR2", "company": 200, "ischange": true},
                    {"id": 3, "billno": "TR3", "company": 100, "ischange": true}, {"id": 4, "billno": "TR4", "company": 200}]}}""");
        assertEquals("TR3: 已变更的出差申请单不允许删除。\nTR4: 出差申请单已存在商旅订单不允许删除。\n", Host.messages(r));
        assertEquals(2, Host.rows(r, "er_tripreqbill", "deleted").size());
    }
}
