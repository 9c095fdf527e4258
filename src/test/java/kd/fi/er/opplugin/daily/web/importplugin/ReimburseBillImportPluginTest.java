package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ReimburseBillImportPluginTest {

    /** Bills of company C1 (id 3000000000, cost org shown on the entries) or C2 (shown on the header), one row each unless given. */
    private static String data(String... bills) {
        StringBuilder rows = new StringBuilder();
        for (String b : bills) {
            String company = b.startsWith("C2") ? "\"C2\"}, \"companyid\": 3000000002, \"costdept\": {\"number\": \"D3\"}, \"costcompany\": {\"number\": \"C2\""
                    : "\"C1\"}, \"companyid\": 3000000000, \"costdept\": {\"number\": \"D1\"}, \"costcompany\": {\"number\": \"C1\"";
            rows.append(rows.length() == 0 ? "" : ",").append("""
                    {"applier": {"number": "U1"}, "org": {"number": "D1"}, "company": {"number": %s},
                     "currency": {"number": "CNY", "amtprecision": 2}, "iscurrency": false, "ismultireimburser": %s,
                     "expenseentryentity": [%s]}""".formatted(company, !b.startsWith("C2"),
                    b.substring(3).replace("{", "{\"rowNum\": 1, \"happendate\": \"2024-05-01\", \"expenseitem\": {\"number\": \"E01\"}, \"expenseamount\": \"10\", ")));
        }
        return """
                {"entities": {
                  "bos_org": [{"id": 3000000000, "number": "C1", "enable": true, "iscompany": true}, {"id": 201, "number": "D1", "parent": 3000000000},
                              {"id": 202, "number": "D2", "parent": 3000000000}, {"id": 3000000002, "number": "C2", "enable": true, "iscompany": true},
                              {"id": 203, "number": "D3", "parent": 3000000002}],
                  "bd_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
                  "bos_user": [{"id": 11, "number": "U1", "enable": true}, {"id": 12, "number": "U2", "enable": true, "entryentity": [{"dpt": {"masterid": 201}}]},
                               {"id": 14, "number": "U4", "enable": true, "entryentity": [{"dpt": {"masterid": 203}}]}],
                  "er_expenseitemedit": [{"id": 1, "number": "E01", "enable": true, "isleaf": true, "bills": ["er_dailyreimbursebill"]},
                                         {"id": 2, "number": "E02", "enable": true, "isleaf": true, "bills": ["er_tripreimbursebill"]}],
                  "bos_sysparameter": [{"id": 1, "app": "er", "org": 3000000000, "key": "scopeofmultireimburser", "value": "1"},
                                       {"id": 2, "app": "er", "org": 3000000000, "key": "expenseassumeshowtypes", "value": "2"}],
                  "bd_exrate": [{"id": 1, "company": "C1", "fromcurrency": "USD", "tocurrency": "CNY", "excval": 7.1, "quotetype": "0", "effectdate": "2024-01-01"}]},
                 "rows": [%s]}""".formatted(rows);
    }

    @Test
    void importConvertsRowsAndTotalsHeader() {
        JSONObject r = Host.runImport("er_dailyreimbursebill", data("""
                C1 {"reimburser": {"number": "U2"}, "entrycostdept": {"number": "D2"}, "entrycurrency": {"number": "USD"},
                    "expenseamount": "100", "offset": true, "deductibletax": "6"}, {"entrycurrency": {"number": "CNY"}, "expenseamount": "50.5"}"""));
        assertEquals("1: saved 3000000003\n", Host.log(r));
        JSONObject bill = Host.rows(r, "er_dailyreimbursebill", "added").getJSONObject(0);
        JSONObject usd = bill.getJSONArray("expenseentryentity").getJSONObject(0);
        JSONObject cny = bill.getJSONArray("expenseentryentity").getJSONObject(1);
        assertEquals("true 760.5 202 3000000000 12 7.1 710 94 11 202 50.5", String.join(" ", bill.getString("iscurrency"),
                bill.getString("reimburseamount"), bill.getString("costdept"), usd.getString("entrycostcompany"), usd.getString("reimburser"),
                usd.getString("exchangerate"), usd.getString("currexpenseamount"), usd.getString("orientryamount"),
                cny.getString("reimburser"), cny.getString("entrycostdept"), cny.getString("currexpenseamount")));
    }

    @Test
    void billsFailOnReimburserItemDateAmountCostCompanyAndRate() {
        JSONObject r = Host.runImport("er_dailyreimbursebill", data(
                "C1 {\"reimburser\": {\"number\": \"U4\"}}",
                "C1 {\"expenseitem\": {\"number\": \"E02\"}}",
                "C1 {\"happendate\": \"2999-01-01\"}",
                "C1 {\"expenseamount\": \"abc\"}",
                "C2 {\"entrycostcompany\": {\"number\": \"C1\"}}",
                "C1 {\"entrycurrency\": {\"number\": \"USD\"}, \"exchangerate\": \"-1\"}",
                "C2 {\"entrycostcompany\": {\"number\": \"C2\"}, \"exchangerate\": \"3\"}"));
        assertEquals("""
                1: 只能导入本公司人员。
                1: 费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。
                1: 费用发生日期不应该大于当前时间。
                1: 报销金额格式不正确。
                1: 费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。
                1: 汇率数据格式不正确。
                7: saved 3000000003
                """, Host.log(r));
        JSONObject row = Host.rows(r, "er_dailyreimbursebill", "added").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals("11 203 1 10", row.getString("reimburser") + " " + row.getString("entrycostdept") + " "
                + row.getString("exchangerate") + " " + row.getString("currexpenseamount"));
    }
}
