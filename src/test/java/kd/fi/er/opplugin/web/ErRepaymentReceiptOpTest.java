/*
 * Tests how the repayment bill's submit, audit, unaudit and unsave keep linked receipt bills and
 * the t_er_repayrecentry link table in step. data builds one fixture with switches for the
 * xkmodetype config, the company's repayrelatereceive parameter and bill 1's own status fields.
 * row and source read changed rows out of a run result. Each test runs one operation and compares
 * bill status, received totals and the source fields stamped into or cleared from receipt entries.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErRepaymentReceiptOpTest {

    /** R1 linked by hand to receipts 501 (status C) and 502 (status D); R2 unlinked; R3 linked automatically, account without bank. */
    private static String data(boolean xk, boolean mustRelate, String bill1) {
        return """
                {"entities": {
                  "er_repaymentbill": [
                    {"id": 1, "billno": "R1", "company": 100, "payeraccount": "62", "payerbank": "工行", "amount": 500, %s,
                     "recentry": [{"actrecamt": 300, "recbillid": 501, "ismanualrelated": true}, {"actrecamt": 200, "recbillid": 502, "ismanualrelated": true},
                                  {"recbillid": 0}],
                     "repaymententry": [{"orirepayamount": 450, "repayamount": 450, "orirecamount": 7, "recamount": 7}]},
                    {"id": 2, "billno": "R2", "company": 100, "amount": 80, "totalnotactrecamt": 80},
                    {"id": 3, "billno": "R3", "company": 100, "payeraccount": "63", "amount": 60, "recentry": [{"recbillid": 503}]}],
                  "cas_recbill": [
                    {"id": 501, "billstatus": "C", "entry": [{"id": 5011, "e_sourcebillid": 1}, {"id": 5012, "e_sourcebillid": 1}]},
                    {"id": 502, "billstatus": "D", "entry": [{"id": 5021, "e_sourcebillid": 1}]},
                    {"id": 503, "billstatus": "C", "entry": [{"id": 5031, "e_sourcebillid": 3}]}],
                  "er_stdconfig": [{"id": 900, "key": "xkmodetype", "value": "%s"}],
                  "bos_sysparameter": [{"id": 901, "app": "er", "org": 100, "key": "repayrelatereceive", "value": %s}]},
                 "tables": {"t_er_repayrecentry": [{"frecbillid": 501}, {"frecbillid": 502}, {"frecbillid": 503}]}}"""
                .formatted(bill1, xk, mustRelate);
    }

    /**
     * Bill 1 as a saved bill: status A, with the whole amount of 500 not yet received.
     */
    private static final String NEW = "\"billstatus\": \"A\", \"totalnotactrecamt\": 500";

    /**
     * Returns null when the operation did not change that row. The tests rely on this to show that
     * a receipt was left alone.
     */
    private static JSONObject row(JSONObject r, String entity, long id) {
        for (Object o : Host.rows(r, entity, "changed")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The source fields of every entry of a receipt, as "id:sourcebill:billno:type:sourceentry". */
    private static String source(JSONObject r, long recBill) {
        StringBuilder sb = new StringBuilder();
        for (Object o : row(r, "cas_recbill", recBill).getJSONArray("entry")) {
            JSONObject e = (JSONObject) o;
            sb.append(e.get("id")).append(':').append(e.get("e_sourcebillid")).append(':').append(e.get("e_corebillno"))
                    .append(':').append(e.get("e_corebilltype")).append(':').append(e.get("e_sourcebillentryid")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void submitStampsReceiptsOfHandLinkedBillAndRefusesAccountWithoutBank() {
        // R3 has an account but no bank and is refused. Bill 1 moves to B, and both of its
        // hand-linked receipts get bill 1's id, number and type, with source entry -1. Receipt
        // 503, linked to R3 without the manual flag, stays unchanged.
        JSONObject r = Host.run("er_repaymentbill", "submit", data(false, true, NEW));
        assertEquals("R3: 请填写付款账号的付款银行。\n", Host.messages(r));
        assertEquals("B", row(r, "er_repaymentbill", 1).getString("billstatus"));
        assertEquals("5011:1:R1:er_repaymentbill:-1 5012:1:R1:er_repaymentbill:-1", source(r, 501));
        assertEquals("5021:1:R1:er_repaymentbill:-1", source(r, 502));
        assertEquals(null, row(r, "cas_recbill", 503));
    }

    @Test
    void auditTotalsReceivedAmountsAndRefusesUnlinkedBillOnlyWhereRequired() {
        // Bill 1's totalactrecamt is 300 + 200 = 500 from its two receipt rows, and its
        // not-received total drops from 500 to 0. Its repayment row's received amounts go from 7
        // to 450, the repay amount. R2 has no receipts and is refused because mustRelate is true.
        JSONObject r = Host.run("er_repaymentbill", "audit", data(true, true, NEW), 1, 2);
        assertEquals("R2: 还款单未关联收款单，请先关联收款单。\n", Host.messages(r));
        JSONObject bill = row(r, "er_repaymentbill", 1);
        assertEquals("G 500 0", bill.getString("billstatus") + " " + bill.get("totalactrecamt") + " " + bill.get("totalnotactrecamt"));
        JSONObject repay = bill.getJSONArray("repaymententry").getJSONObject(0);
        assertEquals("450 450", repay.get("orirecamount") + " " + repay.get("recamount"));
        assertEquals("5021:1:R1:er_repaymentbill:-1", source(r, 502));

        // With mustRelate false, R2 passes as well. R3 reaches status C with a received total of
        // 0, because its receipt row carries no actrecamt.
        r = Host.run("er_repaymentbill", "audit", data(true, false, NEW), 2, 3);
        assertEquals("", Host.messages(r));
        assertEquals("C", row(r, "er_repaymentbill", 2).getString("billstatus"));
        assertEquals("C 0", row(r, "er_repaymentbill", 3).getString("billstatus") + " " + row(r, "er_repaymentbill", 3).get("totalactrecamt"));
    }

    @Test
    void unauditResetsTotalsClearsReceiptsAndDeletesRowsOfReceiptsNotInStatusD() {
        // Unaudit returns bill 1 to A, moves the 500 back to not-received and zeroes the repayment
        // row's received amounts. It clears the source fields of receipt 501 (status C), and only
        // 501's link-table row is deleted, while 502 (status D) keeps its row.
        JSONObject r = Host.run("er_repaymentbill", "unaudit",
                data(false, true, "\"billstatus\": \"G\", \"totalactrecamt\": 500, \"totalnotactrecamt\": 0"));
        assertTrue(r.getBooleanValue("success"));
        JSONObject bill = row(r, "er_repaymentbill", 1);
        assertEquals("A 0 500", bill.getString("billstatus") + " " + bill.get("totalactrecamt") + " " + bill.get("totalnotactrecamt"));
        JSONObject repay = bill.getJSONArray("repaymententry").getJSONObject(0);
        assertEquals("0 0", repay.get("orirecamount") + " " + repay.get("recamount"));
        assertEquals("5011:0:::0 5012:0:::0", source(r, 501));
        assertEquals(null, row(r, "cas_recbill", 503));
        assertEquals("[{\"frecbillid\":501}]", r.getJSONObject("changes").getJSONObject("tables")
                .getJSONObject("t_er_repayrecentry").getJSONArray("deleted").toJSONString());
    }

    @Test
    void unsaveDropsLinkedReceiptEntriesAndClearsReceiptsInBothModes() {
        // In both xk modes, unsave leaves only the unlinked recentry row (recbillid 0) and clears
        // receipt 502's source fields, while receipt 503 of bill 3 is not touched.
        for (boolean xk : new boolean[]{false, true}) {
            JSONObject r = Host.run("er_repaymentbill", "unsave", data(xk, true, NEW));
            JSONArray recentry = row(r, "er_repaymentbill", 1).getJSONArray("recentry");
            assertEquals(1, recentry.size());
            assertEquals(0, recentry.getJSONObject(0).getLongValue("recbillid"));
            assertEquals("5021:0:::0", source(r, 502));
            assertEquals(null, row(r, "cas_recbill", 503));
        }
    }
}
