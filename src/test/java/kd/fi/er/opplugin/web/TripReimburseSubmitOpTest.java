/*
 * Tests the submit of the trip reimbursement bill. BASE holds the shared parameters, two
 * currencies, requests SQ1 and SQ3 and four orders, with %s for the bill list. The first test
 * traces one bill through row cleanup, loan snapshots, amount totals and the write-back to its
 * trip request. The second has one bill per validator. The third shows a tax check that fails the
 * whole operation instead of refusing one bill.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripReimburseSubmitOpTest {

    /**
     * O1 belongs to request SQ1 and O5 to SQ3, while O8 is a monthly-settled order (settlementtype
     * "2") and O9 carries invoice INV2. The validators below use these.
     */
    private static final String BASE = """
            {"entities": {
              "bos_sysparameter": [{"id": 1, "app": "er", "key": "enabletripstandard", "value": true},
                                   {"id": 2, "app": "er", "key": "tripstandardcontrollevel", "value": "1"}],
              "bd_currency": [{"id": 1}, {"id": 2}],
              "er_tripreqbill": [{"id": 51, "billno": "SQ1"}, {"id": 53, "billno": "SQ3"}],
              "er_allorderbill": [{"id": 61, "ordernum": "O1", "oabillnum": "SQ1", "ordertype": "plane", "company": 100},
                {"id": 62, "ordernum": "O5", "oabillnum": "SQ3", "ordertype": "hotel", "company": 100},
                {"id": 63, "ordernum": "O8", "settlementtype": "2"}, {"id": 64, "ordernum": "O9", "invoiceno": "INV2"}],
              "er_tripreimbursebill": [%s]}}""";

    @Test
    void submitCleansRowsSnapshotsLoansWritesBackAndChecksEveryBill() {
        // TR1 has a zero-amount detail row and a loan row JK2 with no amounts, and both are
        // dropped. Its second account row has no receiveamount, so that row's accnotpayamount of 9
        // becomes 0. TR2's trip amount of 100 is less than its detail amount of 150. TR3 writes
        // off SQ3 without choosing SQ3's order O5.
        JSONObject r = Host.run("er_tripreimbursebill", "submit", String.format(BASE, """
                {"id": 11, "billno": "TR1", "billkind": "0", "company": 100, "encashamount": 400,
                 "tripentry": [{"startdate": "2026-03-01", "enddate": "2026-03-03", "tripentryarea": 31, "from": 31, "to": 32, "tripamount": 500,
                   "entryentity": [{"entryamount": 300, "ordernum": "O1"}, {"entryamount": 0}, {"entryamount": 200}]},
                   {"startdate": "2026-03-03", "enddate": "2026-03-05", "tripentryarea": 31, "to": 33,
                   "entryentity": [{"settlementtype": "2"}]}],
                 "clearloanentry": [{"loanbillno": "JK1", "loanclearoriamount": 100, "loanclearamount": 90, "loanoribalanceamount": 500},
                   {"loanbillno": "JK2"}, {"loanbillno": "SQ1"}],
                 "accountentry": [{"accountcurrency": 1, "receiveamount": 400, "accnotpayamount": 400}, {"accountcurrency": 1, "accnotpayamount": 9}],
                 "writeoffapply": [{"applybillno": "SQ1"}]},
                {"id": 12, "billno": "TR2", "company": 100, "tripentry": [{"tripamount": 100, "entryentity": [{"entryamount": 150}]}]},
                {"id": 13, "billno": "TR3", "company": 100, "writeoffapply": [{"applybillno": "SQ3"}]}"""));
        assertEquals("TR2: 行程金额应等于明细金额之和。\nTR3: 存在商旅订单没有报销，请选择订单后重新提交：O5。\n", Host.messages(r));
        JSONObject bill = Host.rows(r, "er_tripreimbursebill", "changed").getJSONObject(0);
        // After the 0 row is dropped, the 200 row is renumbered from third to second, in both seq
        // and rowseq.
        assertEquals("1/1/300 2/2/200", bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").toJavaList(JSONObject.class)
                .stream().map(e -> e.get("seq") + "/" + e.get("rowseq") + "/" + e.get("entryamount")).collect(Collectors.joining(" ")));
        JSONArray loans = bill.getJSONArray("clearloanentry");
        JSONArray accounts = bill.getJSONArray("accountentry");
        // JK1's snapshot copies its clear amount of 100, and checkloanamount 90 is JK1's
        // loanclearamount. rfrom 31 comes from the first trip's "from", rto 33 from the last
        // trip's "to", and tripamount 500 is the sum of the trips, since the second trip has no
        // amount.
        assertEquals("2 JK1 SQ1 100 0 400 0 90 400 31 33 500", String.join(" ",
                bill.getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).getString("settlementtype"),
                loans.getJSONObject(0).getString("loanbillno"), loans.getJSONObject(1).getString("loanbillno"),
                loans.getJSONObject(0).getString("snaploanclearoriamount"), loans.getJSONObject(1).getString("snaploanclearoriamount"),
                accounts.getJSONObject(0).getString("accnotpayamount"), accounts.getJSONObject(1).getString("accnotpayamount"),
                bill.getString("checkloanamount"), bill.getString("notpayamount"), bill.getString("rfrom"), bill.getString("rto"),
                bill.getString("tripamount")));
        // The write-back marks request SQ1, whose order O1 TR1 used, with reimbursestatus 1 and
        // TR1's bill number.
        JSONObject request = Host.rows(r, "er_tripreqbill", "changed").getJSONObject(0);
        assertEquals("1 TR1", request.getString("reimbursestatus") + " " + request.getString("reimbursebillno"));
    }

    @Test
    void validatorsRefuseEachRule() {
        // Only ids 21 to 28 are submitted, so R1 (id 30) stays in store as an existing reversal of
        // source 99, which makes V3 a duplicate. Each V bill breaks one rule: V1 has 120 over a
        // standard of 100, V2 clears 200 against a balance of 100, V4 mixes currencies, V6 has
        // invoice INV1 against O9's INV2, V7 has loan currency 1 against account currency 2, and
        // V8 starts after it ends.
        JSONObject r = Host.run("er_tripreimbursebill", "submit", String.format(BASE, """
                {"id": 21, "billno": "V1", "company": 100, "tripentry": [{"tripamount": 120, "entryentity": [{"entryamount": 120, "tripstandardamount": 100}]}]},
                {"id": 22, "billno": "V2", "company": 100, "clearloanentry": [{"loanclearoriamount": 200, "loanoribalanceamount": 100}]},
                {"id": 23, "billno": "V3", "company": 100, "formid": "er_tripreimbursebill", "sourcebillid": 99},
                {"id": 24, "billno": "V4", "company": 100, "tripentry": [{"entryentity": [{"entrycurrency": 1}, {"entrycurrency": 2}]}]},
                {"id": 25, "billno": "V5", "company": 100, "tripentry": [{"entryentity": [{"ordernum": "O8"}, {"ordernum": "O8", "settlementtype": "2"}]}]},
                {"id": 26, "billno": "V6", "company": 100, "tripentry": [{"entryentity": [{"ordernum": "O9", "invoiceno_entry": "INV1"}]}]},
                {"id": 27, "billno": "V7", "company": 100, "clearloanentry": [{"loancurrency": 1}], "accountentry": [{"accountcurrency": 2}]},
                {"id": 28, "billno": "V8", "company": 100, "tripentry": [{"startdate": "2026-03-05", "enddate": "2026-03-02"}]},
                {"id": 30, "billno": "R1", "billstatus": "B", "formid": "er_tripreimbursebill", "sourcebillid": 99}"""),
                21, 22, 23, 24, 25, 26, 27, 28);
        assertEquals("""
                V2: 冲借款第1行冲销金额不能大于借款余额。
                V1: 第1段行程第1行明细金额超出差旅标准100。
                V3: 原单据已存在红冲单据，不能重复红冲。
                V4: 费用明细的币种须一致，请修改。
                V5: 订单O8为月结订单，不能作为个人支付报销。
                V8: 第1段行程开始日期不能晚于结束日期。
                V7: 借款币种与收款币种须唯一，请修改。
                V6: 第1段行程第1行明细的发票与订单O9不匹配。
                """, Host.messages(r));
    }

    @Test
    void detailTaxOverInvoiceTaxFailsTheOperation() {
        // Detail 81's tax of 20 is linked through invoiceandexpense to invoice 71, whose tax is
        // 10. This sets the operation's message and leaves no bill changed, not even the passing
        // ones.
        JSONObject r = Host.run("er_tripreimbursebill", "submit", String.format(BASE, """
                {"id": 11, "billno": "TR1", "company": 100, "tripentry": [{"tripamount": 60, "entryentity": [{"id": 81, "entrycurrency": 1, "entryamount": 60, "taxamount": 20}]}],
                 "invoiceentry": [{"id": 71, "invoiceno": "INV9", "totalamount": 60, "totaltax": 10, "invoicecurrency": 1}],
                 "invoiceandexpense": [{"expenseentryid": 81, "invoiceentryid": 71}]}"""));
        assertEquals("第1行费用明细税额20大于关联发票税额10。", r.getString("message"));
        assertEquals(0, Host.rows(r, "er_tripreimbursebill", "changed").size());
    }
}
