/*
 * Builds the JSON text that host-run tests feed to the submit of daily reimbursement bills. data()
 * puts fixed base records, the er parameters of company 100 and the given bills into one
 * {"entities": ...} document. bill() and row() give default bill and expense-row JSON, and with()
 * lays the caller's fields over them. Callers pass fields and parameters as JSON member text
 * without the outer braces.
 */
package kd.fi.er.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Data files for the submit of daily reimbursement bills: base data, er parameters and bills. */
public final class DailyBills {

    /**
     * A run of object members rather than a whole object: the trailing comma lets data() append
     * "bos_sysparameter" straight after it. Org 102 is disabled and its structure row frozen, org
     * 999 is absent, and currency 3 and expense item 8 carry no "enable" member.
     */
    private static final String BASE = """
            "bos_org": [{"id": 100, "name": "总公司", "enable": true}, {"id": 101, "name": "财务部", "enable": true},
                        {"id": 102, "name": "旧部门", "enable": false}],
            "bos_org_structure": [{"id": 1, "org": 100, "view": {"number": "01"}}, {"id": 2, "org": 101, "view": {"number": "01"}},
                                  {"id": 3, "org": 102, "view": {"number": "01"}, "isfreeze": true}],
            "bd_currency": [{"id": 1, "name": "人民币", "enable": true}, {"id": 2, "name": "美元", "enable": true}, {"id": 3, "name": "旧币"}],
            "er_expenseitemedit": [{"id": 7, "name": "办公费", "enable": true, "needinvoice": true}, {"id": 8, "name": "招待费"},
                                   {"id": 9, "name": "通讯费", "enable": true}],
            "bd_accountbanks": [{"id": 30, "enable": true}],
            "er_billingpool": [{"id": 50, "oribalanceamount": 100, "oriusedamount": 80}],
            """;

    private DailyBills() {
    }

    /** The data file: er parameters as "key": value of company 100, then the bills. */
    public static String data(String params, String... bills) {
        StringBuilder p = new StringBuilder();
        // Splits only at commas followed, after optional spaces, by a double quote, so a comma
        // inside a quoted value stays put: "\"a\": 1, \"b\": \"x,y\"" gives "\"a\": 1" and "
        // \"b\": \"x,y\"". Empty params give no records, so bos_sysparameter is [].
        for (String kv : params.isEmpty() ? new String[0] : params.split(",(?=\\s*\")")) {
            // Splits at the first colon only, so a value holding colons stays whole; a pair with
            // no colon has no s[1] and throws ArrayIndexOutOfBoundsException.
            String[] s = kv.split(":", 2);
            // Key and value are copied as JSON text, quotes included:
            // "\"expensesassumeshowtypes\": \"2\"" gives {"app": "er", "org": 100, "key":
            // "expensesassumeshowtypes", "value": "2"}.
            p.append(p.length() == 0 ? "" : ",").append("{\"app\": \"er\", \"org\": 100, \"key\": ").append(s[0].trim()).append(", \"value\": ").append(s[1].trim()).append('}');
        }
        return "{\"entities\": {" + BASE + "\"bos_sysparameter\": [" + p + "], \"er_dailyreimbursebill\": [" + String.join(",", bills) + "]}}";
    }

    /** A bill of company 100 with one expense row; fields override. */
    public static String bill(int id, String fields) {
        // The bill number is "R" plus the id, so bill 1 reports as R1 in the run's messages, and
        // its one row has id 10. Overrides replace top-level members only, so giving
        // "expenseentryentity" replaces the whole row list.
        return with("{\"id\": " + id + ", \"billno\": \"R" + id + "\", \"company\": 100, \"org\": 101, \"costdept\": 101,"
                + " \"costcompany\": 100, \"creator\": 7, \"currency\": 1, \"approveamount\": 100, \"expenseentryentity\": [" + row(id * 10, "") + "]}", fields);
    }

    /** An expense row of item 9, 100 in currency 1; fields override. */
    public static String row(int id, String fields) {
        return with("{\"id\": " + id + ", \"expenseitem\": 9, \"expenseamount\": 100, \"expeapproveamount\": 100, \"entrycurrency\": 1}", fields);
    }

    private static String with(String json, String fields) {
        JSONObject o = JSON.parseObject(json, Feature.OrderedField);
        // OrderedField keeps the defaults' order, and a key that is overridden keeps its place
        // while new keys go last.
        o.putAll(JSON.parseObject("{" + fields + "}", Feature.OrderedField));
        // A null override such as "\"company\": null" stays in the map but is left out here,
        // because fastjson's toJSONString skips null values by default, so the bill has no company
        // at all.
        return o.toJSONString();
    }
}
