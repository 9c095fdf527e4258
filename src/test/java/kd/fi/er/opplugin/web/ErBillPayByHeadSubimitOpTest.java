/*
 * Checks the submit rule for pay-by-head daily reimbursement bills: such a bill may hold one
 * account row only, and its account currency must match the expense currency. payByHead builds
 * each bill through DailyBills.bill, and one Host.run submits them together, returning both the
 * refusal messages and the ids that passed.
 */
package kd.fi.er.opplugin.web;

import static kd.fi.er.testing.DailyBills.bill;
import static kd.fi.er.testing.DailyBills.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErBillPayByHeadSubimitOpTest {

    private static final String ACC = "{\"payeraccount\": 30, \"orireceiveamount\": 50, \"accountcurrency\": %d}";

    /**
     * Each currency adds one account row of 50, and payamount is 50 times the row count, so the
     * amounts balance and only the row count and currencies vary. For example, currencies 1, 1
     * give two rows and a payamount of 100.
     */
    private static String payByHead(int id, boolean flag, int... currencies) {
        String rows = "";
        for (int c : currencies) {
            rows += (rows.isEmpty() ? "" : ",") + String.format(ACC, c);
        }
        return bill(id, "\"ispaybyhead\": " + flag + ", \"payamount\": " + 50 * currencies.length + ", \"accountentry\": [" + rows + "]");
    }

    @Test
    void payByHeadBillTakesOneAccountRowInTheExpenseCurrency() {
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("",
                payByHead(1, true, 1, 1), payByHead(2, true, 2), payByHead(3, false, 1, 1), payByHead(4, true, 1)));
        assertEquals("""
                R1: 全额代付单据只允许录入一条收款信息。
                R2: 全额代付单据的收款币别须与费用明细币别一致。
                """, Host.messages(r));
        assertEquals("[3,4]", r.getJSONArray("successPkIds").toString());
    }

    @Test
    void storageLimitsOfTheBillLetAnotherCurrencyThrough() {
        // With both bill types listed in storagelimits, the same currency-2 bill that fails above
        // passes with no message.
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("\"storagelimits\": \"er_dailyloanbill,er_dailyreimbursebill\"",
                payByHead(2, true, 2)));
        assertEquals("", Host.messages(r));
    }
}
