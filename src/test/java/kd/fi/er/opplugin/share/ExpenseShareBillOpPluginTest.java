/*
 * Drives submit and save on expense-sharing bills and reads the first changed bill's header
 * totals, share company and pending invoice number. On submit, the approved total of the share
 * entries is compared with that of the pending entries, and each bill whose sums differ is refused
 * under its billno. Save is expected to skip that check.
 */
package kd.fi.er.opplugin.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ExpenseShareBillOpPluginTest {

    /**
     * The single `%s` is S1's pending invoice number. Approved totals are 90+50=140 against 140
     * for S1, 100 against 80 for S2, and 60 against 50 for S3, so only S1 matches.
     */
    private static final String DATA = """
            {"entities": {
              "bos_org": [{"id": 100, "name": "总公司"}, {"id": 200, "name": "分公司"}],
              "er_expensesharebill": [
                {"id": 1, "billno": "S1",
                 "expenseentryentity": [{"entrycostcompany": 200, "currexpenseamount": 100, "expeapprovecurramount": 90},
                                        {"entrycostcompany": 100, "currexpenseamount": 50, "expeapprovecurramount": 50}],
                 "expenseentryentity_wait": [{"invoiceno_entry_wait": "%s", "this_e_currapplyamount": 150, "this_e_approvecurramount": 140}]},
                {"id": 2, "billno": "S2",
                 "expenseentryentity": [{"entrycostcompany": 100, "currexpenseamount": 100, "expeapprovecurramount": 100}],
                 "expenseentryentity_wait": [{"this_e_currapplyamount": 100, "this_e_approvecurramount": 80}]},
                {"id": 3, "billno": "S3",
                 "expenseentryentity": [{"entrycostcompany": 100, "currexpenseamount": 60, "expeapprovecurramount": 60}],
                 "expenseentryentity_wait": [{"this_e_currapplyamount": 60, "this_e_approvecurramount": 50}]}]}}""";

    @Test
    void submitTotalsEntriesTakesFirstCostCompanyAndRefusesEveryBillWithDifferingApprovedTotals() {
        JSONObject r = Host.run("er_expensesharebill", "submit", String.format(DATA, "INV1"));
        assertEquals("S2: 分摊后核定金额合计不等于本次待摊核定金额合计，请修改。\nS3: 分摊后核定金额合计不等于本次待摊核定金额合计，请修改。\n",
                Host.messages(r));
        JSONObject bill = Host.rows(r, "er_expensesharebill", "changed").getJSONObject(0);
        // S1's expected header is reimburse 100+50=150, approve 90+50=140, and pending 150 and
        // 140. Share company is 200, from the first share entry rather than the lowest company id.
        assertEquals("B 150 140 150 140 200", String.join(" ", bill.getString("billstatus"), bill.getString("reimburseamount"),
                bill.getString("approveamount"), bill.getString("waitamount"), bill.getString("waitapproveamount"),
                bill.getString("sharecompany")));
    }

    @Test
    void saveSkipsTotalCheckKeepsCostCompanyAndShortensLongInvoiceNumbers() {
        // A 256-digit invoice number probes the length cut.
        JSONObject r = Host.run("er_expensesharebill", "save", String.format(DATA, "9".repeat(256)));
        assertEquals("", Host.messages(r));
        JSONObject bill = Host.rows(r, "er_expensesharebill", "changed").getJSONObject(0);
        // Save leaves the share company unset (0).
        assertEquals(0L, bill.getLongValue("sharecompany"));
        String invoiceNo = bill.getJSONArray("expenseentryentity_wait").getJSONObject(0).getString("invoiceno_entry_wait");
        // 256 digits become 252 digits plus "...", 255 chars in all.
        assertEquals("9".repeat(252) + "...", invoiceNo);
    }
}
