/*
 * Drives the daily reimbursement bill's submit operation on bills built from JSON fragments by the
 * DailyBills helpers: data takes a parameter fragment followed by bills, bill takes an id and its
 * fields, and row builds an expense row. The tests cover the status set on a passing bill, how
 * unpaid amounts are reset, the chain of validators that refuses each broken bill once, the
 * invoice checks switched on by parameters, and a tax check that aborts the whole batch.
 */
package kd.fi.er.opplugin.daily.web;

import static kd.fi.er.testing.DailyBills.bill;
import static kd.fi.er.testing.DailyBills.data;
import static kd.fi.er.testing.DailyBills.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ReimburseBillSubmitOpTest {

    /**
     * Payer account 30 and currency 1, appended to every receiving row that the tests build.
     */
    private static final String ACC = "\"payeraccount\": 30, \"accountcurrency\": 1";

    @Test
    void submitSetsStatusAndClearsUnpaidAmountsOfRowsReceivingNothing() {
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("", bill(1, "\"payamount\": 100, \"accountentry\": ["
                + "{\"id\": 41, \"receiveamount\": 100, \"orireceiveamount\": 100, \"oriaccnotpayamount\": 100, \"accnotpayamount\": 100, " + ACC + "},"
                + "{\"id\": 42, \"oriaccnotpayamount\": 5, \"accnotpayamount\": 5, " + ACC + "}]")));
        assertEquals("", Host.messages(r));
        JSONObject b = Host.rows(r, "er_dailyreimbursebill", "changed").getJSONObject(0);
        assertEquals("B", b.getString("billstatus"));
        assertEquals("[100/100, 0/0]", b.getJSONArray("accountentry").stream()
                .map(a -> ((JSONObject) a).getString("oriaccnotpayamount") + "/" + ((JSONObject) a).getString("accnotpayamount")).toList().toString());
    }

    @Test
    void validatorChainRefusesEachBillAtItsFirstBrokenRule() {
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("",
                bill(1, "\"expenseentryentity\": []"),
                bill(2, "\"expenseentryentity\": [" + row(21, "\"entrycurrency\": 3") + "]"),
                bill(3, "\"expenseentryentity\": [" + row(31, "\"proxytax\": 5, \"taxamount\": 3") + "]"),
                bill(4, "\"expenseentryentity\": [" + row(41, "\"sourceapplyentryid\": 9, \"currexpenseamount\": 60, \"expebalanceamount\": 50") + "]"),
                bill(5, "\"writeoffmoney\": [{\"loanamount\": 100, \"accloanamount\": 80, \"curraccloanamount\": 30}]"),
                bill(6, "\"payamount\": 100, \"accountentry\": [{\"orireceiveamount\": 90, " + ACC + "}]"),
                bill(7, "\"expenseentryentity\": [" + row(71, "\"expenseitem\": 8") + "]"),
                bill(8, "\"expenseentryentity\": [" + row(81, "\"expenseamount\": 30") + "],"
                        + " \"invoiceentry\": [{\"invoiceno\": \"P1\", \"totalamount\": 30, \"ispool\": true, \"billingpoolid\": 50}]"),
                bill(9, "")));
        assertEquals("""
                R1: 请至少录入一行费用明细。
                R2: 币别“旧币”已禁用，请修改后提交。
                R3: 第1行代垫税额5不能大于税额3。
                R4: 第1行费用本次申请金额60超出申请结余金额50。
                R5: 冲借款第1行本次核销金额30大于借款余额20。
                R6: 收款金额合计90与实付金额100不一致。
                R7: 第1行费用项目“招待费”已禁用，请修改后提交。
                R8: 发票P1超出发票池可报销余额20。
                """, Host.messages(r));
        // Only R9 is changed.
        assertEquals(1, Host.rows(r, "er_dailyreimbursebill", "changed").size());
    }

    @Test
    void invoiceChecksFollowCompanyParameters() {
        // Placeholders are invoice id, number, total, currency, buyer name and expense row id. The
        // trailing %1$d reuses the first argument, so each link points at the invoice id just
        // declared.
        String inv = "\"invoiceentry\": [{\"id\": %d, \"invoiceno\": \"I%d\", \"totalamount\": %d, \"invoicecurrency\": %d, \"buyername\": \"%s\"}],"
                + " \"invoiceandexpense\": [{\"expenseentryid\": %d, \"invoiceentryid\": %1$d}]";
        // invoiceismust makes an invoice required, and checkinvoicecurrencytype "2" turns on the
        // currency comparison. R2 sets noinvoice and is the only success, while R1 has neither an
        // invoice nor that flag. R4 draws two messages, one for the bill total of 100 against 80
        // and one for its row.
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("\"invoiceismust\": true, \"checkinvoicecurrencytype\": \"2\"",
                bill(1, "\"expenseentryentity\": [" + row(11, "\"expenseitem\": 7") + "]"),
                bill(2, "\"noinvoice\": true, \"expenseentryentity\": [" + row(21, "\"expenseitem\": 7") + "]"),
                bill(3, String.format(inv, 31, 3, 100, 2, "", 30)),
                bill(4, String.format(inv, 41, 4, 80, 1, "", 40)),
                bill(5, String.format(inv, 51, 5, 100, 1, "别家公司", 50))));
        assertEquals("""
                R1: 第1行费用明细未附发票，请关联发票或勾选未附发票。
                R3: 第1行费用明细币别与关联发票币别不一致。
                R4: 费用金额合计100大于发票金额合计80。
                R4: 第1行费用明细审批金额超出关联发票金额80。
                R5: 发票I5的购方名称与费用承担公司名称不一致。
                """, Host.messages(r));
        assertEquals("[2]", r.getJSONArray("successPkIds").toString());
    }

    @Test
    void expenseTaxAboveLinkedInvoiceTaxAbortsTheWholeSubmit() {
        String inv = "\"invoiceentry\": [{\"id\": 5, \"totalamount\": 100, \"totaltax\": 6, \"invoicecurrency\": 1}],"
                + " \"invoiceandexpense\": [{\"expenseentryid\": %d, \"invoiceentryid\": 5}], \"expenseentryentity\": [%s]";
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("",
                bill(1, String.format(inv, 10, row(10, "\"taxamount\": 6"))), bill(2, String.format(inv, 20, row(20, "\"taxamount\": 10")))));
        assertFalse(r.getBooleanValue("success"));
        assertEquals("第1行费用明细税额10大于关联发票税额6。", r.getString("message"));
        assertEquals(0, Host.rows(r, "er_dailyreimbursebill", "changed").size());
    }
}
