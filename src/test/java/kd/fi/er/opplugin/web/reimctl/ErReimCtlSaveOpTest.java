/*
 * Checks that saving reimbursement amount records rebuilds totalamount from the period fields
 * chosen by the expense item's control method, refuses negative amounts and moves the source apply
 * bill of a passing record to status I.
 */
package kd.fi.er.opplugin.web.reimctl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErReimCtlSaveOpTest {

    @Test
    void saveRebuildsTotalsRefusesNegativeAmountsClosesSourceApply() {
        // The expected totals work out as follows. Monthly item 61 gives 100 + 50 = 150, ignoring
        // quarter1 9. Quarterly item 62 gives 300 + 200 = 500, ignoring month1 9. Accumulative
        // item 63 gives 7 from month2. Yearly item 64 gives 0 despite month3 10. Record 5 has
        // month5 -20 and no billno, so it is refused with the prefix "null", and its apply bill 82
        // is not changed.
        JSONObject r = Host.run("er_reimburseamount", "save", """
                {"context": {"userId": 10},
                 "entities": {"er_expenseitemedit": [{"id": 61, "reimburseamountctlmethod": "monthly"}, {"id": 62, "reimburseamountctlmethod": "quarterly"},
                    {"id": 63, "reimburseamountctlmethod": "accumulative"}, {"id": 64, "reimburseamountctlmethod": "yearly"}],
                  "er_reimctlapplybill": [{"id": 81, "billstatus": "C"}, {"id": 82, "billstatus": "C"}],
                  "er_reimburseamount": [
                    {"id": 1, "expenseitem": 61, "month1": 100, "month12": 50, "quarter1": 9, "wbsrcbilltype": "er_reimctlapplybill", "wbsrcbillid": 81},
                    {"id": 2, "expenseitem": 62, "month1": 9, "quarter1": 300, "quarter4": 200},
                    {"id": 3, "expenseitem": 63, "month2": 7},
                    {"id": 4, "expenseitem": 64, "month3": 10},
                    {"id": 5, "expenseitem": 61, "month5": -20, "wbsrcbilltype": "er_reimctlapplybill", "wbsrcbillid": 82}]}}""");
        assertEquals("null: 报销额度不能为负数。\n", Host.messages(r));
        assertEquals("[150,500,7,0]", Host.rows(r, "er_reimburseamount", "changed").stream()
                .map(o -> ((JSONObject) o).getString("totalamount")).toList().toString().replace(" ", ""));
        JSONObject apply = Host.rows(r, "er_reimctlapplybill", "changed").getJSONObject(0);
        assertEquals("81 I", apply.getString("id") + " " + apply.getString("billstatus"));
    }
}
