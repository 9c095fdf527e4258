/*
 * Tests submit of the card-grid trip reimbursement bill, covering both the cleanup applied to
 * passing bills and the validators that refuse others. Each test builds its whole fixture inline,
 * runs Host.run once and compares the ordered refusal messages with the one bill that passed. The
 * second test uses bill() to make bills that differ only in amount and explanation against a fixed
 * travel standard of 200.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class NewTripReimburseSubmitOpTest {

    @Test
    void submitDropsZeroTripRequestLoansAndEmptyRowsAndRefusesBrokenRules() {
        // Expense item 42 (attribute "4") has an empty detail row in CG1 that gets dropped. With
        // clearloanentry_of_tripreimbill at "0", CG1's er_tripreqbill loan row is removed. SQ1
        // (changestatus "2") passes, while SQ2 (changestatus "1") blocks CG4. Order O2 is already
        // reimbursed by CG9, which blocks CG5. With control level "1", CG2's tripvehicleover
        // refuses it. CG3 lacks a destination and dates.
        JSONObject r = Host.run("er_tripreimburse_cardgrid", "submit", """
                {"entities": {
                  "er_expenseitemedit": [{"id": 41, "attribute": "1"}, {"id": 42, "attribute": "4"}],
                  "er_stdconfig": [{"id": 1, "key": "clearloanentry_of_tripreimbill", "value": "0"}],
                  "bos_sysparameter": [{"id": 2, "app": "er", "key": "enabletripstandard", "value": true},
                                       {"id": 3, "app": "er", "key": "tripstandardcontrollevel", "value": "1"}],
                  "er_tripreqbill_inter": [{"id": 51, "billno": "SQ1", "changestatus": "2"}, {"id": 52, "billno": "SQ2", "changestatus": "1"}],
                  "er_allorderbill": [{"id": 61, "ordernum": "O1"}, {"id": 62, "ordernum": "O2", "isreimburse": true, "reimbillno": "CG9"}],
                  "er_tripreimburse_cardgrid": [
                    {"id": 11, "billno": "CG1", "company": 100, "tripentry": [{"tripentryarea": 31, "from": 31, "to": 32, "tripamount": 300,
                       "entryentity": [{"expenseitem": 41, "entryamount": 300, "orientryamount": 300, "trip2from": 31, "trip2to": 32,
                         "trip2startdate": "2026-03-01", "trip2enddate": "2026-03-01"}, {"expenseitem": 42}]}],
                     "clearloanentry": [{"srcbilltype": "er_tripreqbill"}, {"srcbilltype": "er_dailyloanbill"}],
                     "orderentry": [{"ordernumber": "O1"}], "writeoffapply": [{"applybillno": "SQ1"}]},
                    {"id": 12, "billno": "CG2", "company": 100, "tripentry": [{"tripentryarea": 31, "tripvehicleover": true}]},
                    {"id": 13, "billno": "CG3", "company": 100, "tripentry": [{"tripentryarea": 31, "tripamount": 100,
                       "entryentity": [{"expenseitem": 41, "entryamount": 100, "orientryamount": 100, "trip2from": 31}]}]},
                    {"id": 14, "billno": "CG4", "company": 100, "tripentry": [{"tripentryarea": 31}], "writeoffapply": [{"applybillno": "SQ2"}]},
                    {"id": 15, "billno": "CG5", "company": 100, "tripentry": [{"tripentryarea": 31}], "orderentry": [{"ordernumber": "O2"}]}]}}""");
        // The messages are not in bill-id order, so this text also fixes the order in which the
        // refusals are reported.
        assertEquals("""
                CG3: 第1行请录入“目的地”。
                CG3: 第1行请录入“行程期间”。
                CG5: 订单O2已报销，请勿重复报销。
                CG2: 行程1的交通费超出差旅标准，不能提交。
                CG4: 出差申请单SQ2正在变更中，请变更完成后再提交。
                """, Host.messages(r));
        // Only CG1 passes, with status B. It keeps one detail row, and its loan rows keep only
        // er_dailyloanbill. Its head tripamount is 300 from the trip, and rto is 32 from the
        // trip's "to".
        JSONObject bill = Host.rows(r, "er_tripreimburse_cardgrid", "changed").getJSONObject(0);
        assertEquals("B 1 er_dailyloanbill 300 32", String.join(" ", bill.getString("billstatus"),
                String.valueOf(bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").size()),
                bill.getJSONArray("clearloanentry").getJSONObject(0).getString("srcbilltype"), bill.getString("tripamount"), bill.getString("rto")));
    }

    /** Bill id, amount over a standard of 200, explanation; bills 11 to 13 have an attachment. */
    private static String bill(int id, int amount, String desc) {
        return """
                {"id": %d, "billno": "CG%1$d", "company": 100, "overdesc": "%s",
                 "tripentry": [{"tripentryarea": 31, "from": 31, "to": 32, "tripamount": %3$d,
                  "entryentity": [{"expenseitem": 41, "entryamount": %d, "orientryamount": %3$d, "tripstandardamount": 200, "trip2from": 31,
                    "trip2to": 32, "trip2startdate": "2026-03-01", "trip2enddate": "2026-03-01"}]}]}""".formatted(id, desc, amount);
    }

    @Test
    void submitAsksEachOverStandardBillForAnExplanationAndEachBillForAnAttachment() {
        // Under control level "3", an over-standard amount is refused only when overdesc is empty:
        // CG11 and CG12 are refused, while CG13 has an explanation and passes. CG14 is under the
        // standard at 150 but has no attachment row, so attachmentmustinput refuses it.
        JSONObject r = Host.run("er_tripreimburse_cardgrid", "submit", """
                {"entities": {
                  "er_expenseitemedit": [{"id": 41, "attribute": "1"}],
                  "bos_sysparameter": [{"id": 2, "app": "er", "key": "enabletripstandard", "value": true},
                                       {"id": 3, "app": "er", "key": "tripstandardcontrollevel", "value": "3"},
                                       {"id": 4, "app": "er", "key": "attachmentmustinput", "value": true}],
                  "bos_attachment": [{"id": 1, "formid": "er_tripreimburse_cardgrid", "billid": 11},
                                     {"id": 2, "formid": "er_tripreimburse_cardgrid", "billid": 12},
                                     {"id": 3, "formid": "er_tripreimburse_cardgrid", "billid": 13}],
                  "er_tripreimburse_cardgrid": [%s, %s, %s, %s]}}""".formatted(bill(11, 300, ""), bill(12, 250, ""),
                bill(13, 300, "会议期间酒店涨价"), bill(14, 150, "")));
        assertEquals("""
                CG11: 明细金额超出差旅标准，请填写超标说明。
                CG12: 明细金额超出差旅标准，请填写超标说明。
                CG14: 请上传附件后再提交。
                """, Host.messages(r));
        // CG13 is the only bill that passes, and it moves to status B.
        assertEquals("B", Host.rows(r, "er_tripreimburse_cardgrid", "changed").getJSONObject(0).getString("billstatus"));
    }
}
