/*
 * Imports daily reimbursement bills through Host.runImport and checks both the refusal log and the
 * converted values of the saved bills. The bill helper expands a short "Cx {...}" string into a
 * full header plus entries, and pick reads several fields as one string. Log indexes count expense
 * entries rather than bills: the first bill's two entries take indexes 1 and 2, so the eighth bill
 * reports as 9 and the ninth is saved as 10. Exchange rate, local amount and total are derived
 * from bd_exrate and the entry amounts.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ReimburseBillImportPluginTest {

    /** A bill of company C1 (cost org on the entries, many reimbursers) or C2 (cost org on the header). */
    private static String bill(String b) {
        // The first two characters are the company number. After index 3, every "{" gets a default
        // happen date, item E01 and amount 10 put in front, so a row's own later key overrides the
        // default. The first entry's 100 shows this, since it turns into 710 at rate 7.1.
        String c = b.substring(0, 2);
        return """
                {"applier": {"number": "U1"}, "org": {"number": "D1"}, "company": {"number": "%s"},
                 "costdept": {"number": "%s"}, "costcompany": {"number": "%1$s"}, "currency": {"number": "CNY"},
                 "iscurrency": false, "ismultireimburser": %s, "expenseentryentity": [%s]}""".formatted(c, c.equals("C1") ? "D1" : "D3", c.equals("C1"),
                b.substring(3).replace("{", "{\"happendate\": \"2024-05-01\", "
                        + "\"expenseitem\": {\"number\": \"E01\"}, \"expenseamount\": \"10\", ").replace("USD", "\"entrycurrency\": {\"number\": \"USD\"}"));
    }

    @Test
    void importConvertsAndTotalsRowsAndRefusesReimburserItemDateAmountCostCompanyAndRate() {
        JSONObject r = Host.runImport("er_dailyreimbursebill", """
                {"entities": {
                  "bos_org": [{"id": 3000000000, "number": "C1", "enable": true, "iscompany": true}, {"id": 201, "number": "D1", "parent": 3000000000},
                              {"id": 202, "number": "D2", "parent": 3000000000}, {"id": 3000000002, "number": "C2", "enable": true, "iscompany": true},
                              {"id": 203, "number": "D3", "parent": 3000000002}],
                  "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 2}],
                  "bos_user": [{"id": 11, "number": "U1"}, {"id": 12, "number": "U2", "enable": true, "entryentity": [{"dpt": {"masterid": 201}}]},
                               {"id": 14, "number": "U4", "enable": true, "entryentity": [{"dpt": {"masterid": 203}}]}],
                  "er_expenseitemedit": [{"id": 1, "number": "E01", "enable": true, "isleaf": true, "bills": ["er_dailyreimbursebill"]},
                                         {"id": 2, "number": "E02", "enable": true, "isleaf": true, "bills": []}],
                  "bos_sysparameter": [{"id": 1, "app": "er", "org": 3000000000, "key": "scopeofmultireimburser", "value": "1"},
                                       {"id": 2, "app": "er", "org": 3000000000, "key": "expenseassumeshowtypes", "value": "2"}],
                  "bd_exrate": [{"id": 1, "company": "C1", "fromcurrency": "USD", "tocurrency": "CNY", "excval": 7.1, "quotetype": "0", "effectdate": "2024-01-01"}]},
                 "rows": [%s]}""".formatted(Arrays.stream(new String[]{
                "C1 {\"reimburser\": {\"number\": \"U2\"}, \"entrycostdept\": {\"number\": \"D2\"}, USD, \"expenseamount\": \"100\", "
                        + "\"offset\": true, \"deductibletax\": \"6\"}, {\"entrycurrency\": {\"number\": \"CNY\"}, \"expenseamount\": \"50.5\"}",
                "C1 {\"reimburser\": {\"number\": \"U4\"}}", "C1 {\"expenseitem\": {\"number\": \"E02\"}}", "C1 {\"happendate\": \"2999-01-01\"}",
                "C1 {\"expenseamount\": \"abc\"}", "C2 {\"entrycostcompany\": {\"number\": \"C1\"}}", "C1 {USD, \"exchangerate\": \"-1\"}",
                "C1 {USD, \"exchangerate\": \"0\", \"expquotetype\": \"1\"}", "C2 {\"exchangerate\": \"3\"}"}).map(ReimburseBillImportPluginTest::bill).collect(Collectors.joining(","))));
        assertEquals("""
                3: 只能导入本公司人员。
                4: 费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。
                5: 费用发生日期不应该大于当前时间。
                6: 报销金额格式不正确。
                7: 费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。
                8: 汇率数据格式不正确。
                9: 汇率数据格式不正确。
                1: saved 3000000003
                10: saved 3000000006
                """, Host.log(r));
        JSONArray bills = Host.rows(r, "er_dailyreimbursebill", "added");
        JSONArray rows = bills.getJSONObject(0).getJSONArray("expenseentryentity");
        // The bill is marked as multi-currency because of its USD entry. The total is 710 + 50.5 =
        // 760.5, and the header cost dept shows 202, the first entry's D2.
        assertEquals("true 760.5 202", pick(bills.getJSONObject(0), "iscurrency reimburseamount costdept"));
        // The local amount is 100 × 7.1 = 710. orientryamount is 100 − 6 = 94, the deductible tax
        // being taken off because offset is true. Reimburser U2 resolves to id 12.
        assertEquals("3000000000 12 7.1 710 94", pick(rows.getJSONObject(0), "entrycostcompany reimburser exchangerate currexpenseamount orientryamount"));
        // The second entry names no reimburser and gets the applier's id 11. In CNY, its local
        // amount stays 50.5.
        assertEquals("11 202 50.5", pick(rows.getJSONObject(1), "reimburser entrycostdept currexpenseamount"));
        // On the C2 bill, the "3" given for a CNY entry ends as 1, the reimburser becomes the
        // applier 11, and the cost dept becomes D3's 203.
        assertEquals("11 203 1 10", pick(bills.getJSONObject(1).getJSONArray("expenseentryentity").getJSONObject(0),
                "reimburser entrycostdept exchangerate currexpenseamount"));
    }

    private static String pick(JSONObject o, String keys) {
        // Missing keys come out as "null" in the joined string.
        return Arrays.stream(keys.split(" ")).map(o::getString).collect(Collectors.joining(" "));
    }
}
