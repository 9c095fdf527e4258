/*
 * Checks that submitting daily reimbursement bills refuses those whose organisation fields name a
 * frozen, disabled or missing organisation, reading the run's messages as "billno: text". The
 * first test puts these checks on the bill header. The second sets the er parameter
 * expensesassumeshowtypes to "2" and expects the checks on each expense row instead.
 */
package kd.fi.er.validator;

import static kd.fi.er.testing.DailyBills.bill;
import static kd.fi.er.testing.DailyBills.data;
import static kd.fi.er.testing.DailyBills.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErBillCheckOrgDisableSubmitValidatorTest {

    /**
     * Bill 5 carries this write-off row together with the disabled cost department 102, and no
     * message is expected for it.
     */
    private static final String WRITE_OFF = "\"writeoffmoney\": [{\"loanamount\": 10}]";

    @Test
    void refusesFrozenDisabledAndMissingOrganisationsButNotOnWriteOffBills() {
        // Bill 1 uses org 102, whose structure row is frozen. Bill 2 uses cost department 102,
        // which is disabled. Bill 3 names company 999, which is not in bos_org. Bill 4 has no
        // company.
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("",
                bill(1, "\"org\": 102"), bill(2, "\"costdept\": 102"), bill(3, "\"costcompany\": 999"),
                bill(4, "\"company\": null"), bill(5, "\"costdept\": 102, " + WRITE_OFF)));
        assertEquals("""
                R1: 单头“部门”已封存，请重新填写后提交。
                R2: 单据单头“费用承担部门”已禁用，请重新填写后提交。
                R3: 费用承担公司为空，请联系管理员设置。
                R4: 申请人公司为空，请联系管理员设置。
                """, Host.messages(r));
    }

    @Test
    void companyShowingCostsOnRowsChecksEachExpenseRow() {
        // These rows replace the bill's default row 10. The header cost department 102 draws no
        // message here. Rows count from 1 by position: row 11 (second) has department 102, and row
        // 12 (third) has no entrycostcompany at all.
        String rows = "\"costdept\": 102, \"expenseentryentity\": [" + row(10, "\"entrycostdept\": 101, \"entrycostcompany\": 100") + ","
                + row(11, "\"entrycostdept\": 102, \"entrycostcompany\": 100") + "," + row(12, "\"entrycostdept\": 101") + "]";
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data("\"expensesassumeshowtypes\": \"2\"", bill(1, rows)));
        assertEquals("""
                R1: 第2行“费用承担部门”已禁用，请重新填写后提交。
                R1: 第3行“费用承担公司”已禁用，请重新填写后提交。
                """, Host.messages(r));
    }
}
