/*
 * Runs audit, unaudit, submit, unsubmit and noapproval on trip request, reimbursement and vehicle
 * bills, and flattens the added tripsvc_message rows into one string to compare. The request-bill
 * tests also expect loan and whitelisted bills to push nothing. Order checks refuse a bill that
 * already has an order on unaudit, or that cites an unknown order on submit.
 */
package kd.fi.er.opplugin.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class SyncReqBillToTripOpTest {

    /**
     * All three bills take the status in `%1$s`. R2 is a loan, R3's applier 12 is on the
     * whitelist, and order FL-001 names R3 through `oabillnum`.
     */
    private static final String REQ = """
            {"entities": {
              "er_noapprovalwhitelist": [{"id": 90, "user": 12, "type": "1"}],
              "er_tripreqbill": [{"id": 1, "billno": "R1", "billstatus": "%1$s", "applier": 10},
                {"id": 2, "billno": "R2", "billstatus": "%1$s", "applier": 11, "isloan": true},
                {"id": 3, "billno": "R3", "billstatus": "%1$s", "applier": 12}],
              "er_allorderbill": [{"id": 80, "oabillnum": "R3", "ordernum": "FL-001"}]}}""";

    /**
     * Each message row becomes "billid operate approvetype syncstatus;" in the order added, and an
     * absent field prints as "null".
     */
    private static String pushed(JSONObject r) {
        JSONArray m = Host.rows(r, "tripsvc_message", "added");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            JSONObject o = m.getJSONObject(i);
            sb.append(o.getString("billid")).append(' ').append(o.getString("operate")).append(' ')
                    .append(o.getString("approvetype")).append(' ').append(o.getString("syncstatus")).append(';');
        }
        return sb.toString();
    }

    @Test
    void auditSkipsLoanAndWhitelisted() {
        JSONObject r = Host.run("er_tripreqbill", "audit", String.format(REQ, "B"));
        // Only bill 1 is pushed, with sync status 1, while the loan R2 and whitelisted R3 push
        // nothing though all three bills are changed.
        assertEquals("1 audit alreadyApproved 1;", pushed(r));
        assertEquals(3, Host.rows(r, "er_tripreqbill", "changed").size());
    }

    @Test
    void orderChecksRefuseBills() {
        JSONObject r = Host.run("er_tripreqbill", "unaudit", String.format(REQ, "C"));
        // R3 is refused for its order FL-001, and bill 1's unaudit push carries sync status 2
        // where audit carried 1.
        assertEquals("R3: 单据已有商旅订单FL-001，不能反审核。\n", Host.messages(r));
        assertEquals("1 unaudit alreadyApproved 2;", pushed(r));

        r = Host.run("er_tripreimbursebill", "submit", """
                {"entities": {"er_allorderbill": [{"id": 80, "ordernum": "FL-001"}],
                  "er_tripreimbursebill": [
                    {"id": 1, "billno": "B1", "company": 100, "tripentry": [{"entryentity": [{"ordernum": "FL-001"}, {"ordernum": ""}]}]},
                    {"id": 2, "billno": "B2", "company": 100, "tripentry": [{"entryentity": [{"ordernum": "FL-009"}]}]}]}}""");
        // B1's order FL-001 exists and its blank order number is not checked. B2's FL-009 does not
        // exist.
        assertEquals("B2: 没有商旅订单FL-009，不能提交。\n", Host.messages(r));
        assertEquals("1 submit alreadyApproved 2;", pushed(r));
    }

    @Test
    void interChangeBillPushesItsSourceWithoutChangingTheBatchApprovalType() {
        // Bills 2 and 3 are passed. Bill 2 is a change bill (biztype 2), so its source bill 1 is
        // pushed with alreadyApproved, while bill 3 gets checkIsVip. The approval type is chosen
        // per bill, not once for the batch.
        assertEquals("1 unsubmit alreadyApproved 2;3 unsubmit checkIsVip 2;", pushed(Host.run("er_tripreqbill_inter", "unsubmit", """
                {"entities": {"er_tripreqbill_inter": [{"id": 1, "billno": "R1", "billstatus": "E", "applier": 10},
                  {"id": 2, "billno": "R2", "billstatus": "B", "applier": 10, "biztype": "2", "sourcebillid": "1"},
                  {"id": 3, "billno": "R3", "billstatus": "B", "applier": 11}]}}""", 2, 3)));
    }

    @Test
    void vehicleBillNoApprovalWithdrawsItsSync() {
        // The vehicle bill's noapproval push has no approval type and sync status 2.
        assertEquals("2 noapproval null 2;", pushed(Host.run("er_dailyvehiclebill", "noapproval",
                "{\"entities\": {\"er_dailyvehiclebill\": [{\"id\": 2, \"billno\": \"V1\", \"billstatus\": \"B\"}]}}")));
    }
}
