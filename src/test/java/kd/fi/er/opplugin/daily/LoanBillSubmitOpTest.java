/*
 * Submits loan and prepayment bills built from string templates and checks which are refused and
 * what the accepted bill is saved with. DATA has two slots: extra er_dailyloanbill rows after the
 * fixed unpaid loan L0 of applier 11, and the er_prepaybill rows. bill starts each row with a
 * comma so rows can be concatenated, and payee builds one payee entry.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class LoanBillSubmitOpTest {

    private static final String DATA = """
            {"entities": {"bos_org": [{"id": 100}, {"id": 101}, {"id": 200}], "bos_user": [{"id": 10}, {"id": 11}],
              "bd_currency": [{"id": 1}, {"id": 2}], "bd_bebank": [{"id": 1, "enable": true}, {"id": 2, "enable": false}], "er_expenseitemedit": [{"id": 7}],
              "er_worldconfig": [{"id": 1, "company": 100, "enablewhtax": true, "whdetailtype": "expense"}],
              "bos_sysparameter": [{"id": 1, "app": "er", "org": 100, "key": "er010", "value": "1"},
                {"id": 2, "app": "er", "org": 200, "key": "enablepushfinapbill", "value": true}],
              "er_dailyloanbill": [{"id": 9, "billno": "L0", "billstatus": "G", "company": 100, "applier": 11, "balanceamount": 500,
                "expenseentryentity": [{"expenseitem": 7}]}%s],
              "er_prepaybill": [%s]}}""";

    /** A bill of company 100 or 200 (cost company 100, cost dept 101), its expense row and payee rows. */
    private static String bill(String no, int company, int applier, String expense, String accounts, String contracts) {
        // The id is the bill number without its first letter, so L1 gets id 1 and P6 gets id 6,
        // matching the ids each run selects.
        return String.format("""
                ,{"id": %s, "billno": "%s", "company": %d, "costcompany": 100, "costdept": 101, "creator": 10, "applier": %d,
                 "expenseentryentity": [%s], "accountentry": [%s], "contractentry": [%s]}""",
                no.substring(1), no, company, applier, expense, accounts, contracts);
    }

    private static String payee(String type, int bank, int amount, int currency) {
        return String.format("{\"payertype\": \"%s\", \"payeraccount\": \"6222\", \"payerbank\": %d, \"receiveamount\": %d, \"accountcurrency\": %d}",
                type, bank, amount, currency);
    }

    @Test
    void loanSubmitDeductsWithholdingSetsPayerAndUnpaidAndRefusesEachCheck() {
        String w = "{\"expenseitem\": 7, \"expeapprovecurramount\": 1000, \"whtaxcuramount\": 60}";
        // w approves 1000 with 60 withheld, leaving 940 for payees to match, which L2's 1000 does
        // not. L3's applier owes L0, L4 uses disabled bank 2, L5 lends 0, and L6's payee has no
        // account.
        String loans = bill("L1", 100, 10, w, payee("er_payeer", 1, 940, 0), "")
                + bill("L2", 100, 10, w, payee("er_payeer", 1, 1000, 0), "")
                + bill("L3", 100, 11, w, payee("er_payeer", 1, 940, 0), "")
                + bill("L4", 100, 10, w, payee("bd_supplier", 2, 940, 0), "")
                + bill("L5", 200, 10, "{\"expeapprovecurramount\": 0}", "", "")
                + bill("L6", 200, 10, "{\"expeapprovecurramount\": 5}", "{\"receiveamount\": 5}", "");
        // Loan rows carry no contracts, so the empty contractentry is cut from each; the prepay
        // slot stays empty.
        JSONObject r = Host.run("er_dailyloanbill", "submit", String.format(DATA, loans.replace(", \"contractentry\": []", ""), ""), 1, 2, 3, 4, 5, 6);
        assertEquals("""
                L2: 收款信息分录的收款金额之和不等于付现金额。
                L3: 申请人尚有未还清的借款单：L0，不能再借款。
                L4: 收款信息第1行中的开户银行已被禁用。
                L5: 借款金额必须大于0。
                L6: 收款信息第1行的收款账号不能为空。
                """, Host.messages(r));
        JSONObject bill = Host.rows(r, "er_dailyloanbill", "changed").getJSONObject(0);
        // L1 passes with status B and payer dept 101, which only the cost dept holds. Its unpaid
        // amount is the full 1000, not 940.
        assertEquals("L1 B 101 100 1000", String.join(" ", bill.getString("billno"), bill.getString("billstatus"), bill.getString("payerdept"),
                bill.getString("payercompany"), bill.getJSONArray("expenseentryentity").getJSONObject(0).getString("expnonpayamount")));
    }

    @Test
    void prepaySubmitChecksContractCurrencyAndAmountPayeeTypeAndPayableCurrency() {
        // The second slot sets the original expense amount, compared with the contract's loanable
        // 100, so P2's 101 exceeds it.
        String e = "{\"entrycurrency\": %d, \"expenseamount\": %d, \"currexpenseamount\": 1, \"expeapprovecurramount\": 100}";
        String c = "{\"contractsid\": 31, \"loancontractno\": \"HT-31\", \"contractexpcurrency\": 1, \"contractcanloanamount\": 100, \"concurrcanloanamount\": 1}";
        String s = payee("bd_supplier", 1, 100, 1);
        // P3 uses entry currency 2 against contract currency 1, P4 a personal payee, P5 (company
        // 200, payable push on) payee currency 2, and P6 lists contract 31 twice.
        String prepays = bill("P1", 100, 10, String.format(e, 1, 100), s, c)
                + bill("P2", 100, 10, String.format(e, 1, 101), s, c)
                + bill("P3", 100, 10, String.format(e, 2, 100), s, c)
                + bill("P4", 100, 10, String.format(e, 1, 100), payee("er_payeer", 1, 100, 1), "")
                + bill("P5", 200, 10, String.format(e, 1, 100), payee("bd_supplier", 1, 100, 2), "")
                + bill("P6", 200, 10, String.format(e, 1, 100), s, c + "," + c);
        JSONObject r = Host.run("er_prepaybill", "submit", String.format(DATA, "", prepays.substring(1)), 1, 2, 3, 4, 5, 6);
        // P5's message is expected after P6's although P5 was built first.
        assertEquals("""
                P2: 预付信息申请金额原币合计不能超出关联合同可预付金额原币合计，请修改后再提交。
                P3: 所有预付明细分录币种、关联合同分录币种必须一致。
                P4: 预付单收款信息第1行的收款人类型不能为个人。
                P6: 关联合同HT-31重复，请删除重复的合同分录。
                P5: 与应付集成时，币种必须一致。
                """, Host.messages(r));
        // Only P1 passes and is changed.
        assertEquals(1, Host.rows(r, "er_prepaybill", "changed").size());
    }
}
