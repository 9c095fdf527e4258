/*
 * Imports payee rows through Host.runImport and checks the per-row log: each refused row is listed
 * by its 1-based index with its message, followed by the saved rows with their new ids. The row
 * helper turns short field strings into import JSON with lookups by number. The fixture gives user
 * 11 permission on orgs 100 and 110 only, enables data segregation, requires an account currency
 * for org 100, and already holds a default payee for user 13.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErPayeerImportDataPluginTest {

    /**
     * Permission fields shared by both perm_userperm rows, so they differ only in org.
     */
    private static final String PERM = "\"app\": \"er\", \"entity\": \"er_payeer\", \"permitem\": \"47156aff000000ac\", \"user\": 11";

    private static String row(String fields) {
        // The regex rewrites a payer or createorg value into a lookup by number; for example,
        // "payer": "U1" becomes {"importprop": "number", "number": "U1"}. \w+ only matches
        // letters, digits and underscore. The bare token CNY becomes a currency lookup.
        return "{" + fields.replaceAll("\"(payer|createorg)\": \"(\\w+)\"", "\"$1\": {\"importprop\": \"number\", \"number\": \"$2\"}")
                .replace("CNY", "\"currency\": {\"number\": \"CNY\"}") + "}";
    }

    @Test
    void importFillsCreateOrgAndNameAndRefusesOrgPermissionScopeDefaultAndCurrency() {
        String u1 = "\"isemployee\": true, \"isdefault\": true, \"payer\": \"U1\", CNY";
        String u3 = "\"isemployee\": true, \"payer\": \"U3\", CNY";
        JSONObject r = Host.runImport("er_payeer", """
                {"context": {"userId": 11},
                 "entities": {
                  "bos_user": [{"id": 11, "number": "U1", "entryentity": [{"dpt": {"id": 201}}]},
                               {"id": 13, "number": "U3", "entryentity": [{"dpt": {"id": 202}}]}],
                  "bos_org": [{"id": 100, "number": "C1", "enable": true, "iscompany": true, "views": ["01"]},
                              {"id": 201, "parent": 100}, {"id": 202, "parent": 110},
                              {"id": 110, "number": "C2", "enable": true, "views": ["01"]}, {"id": 120, "number": "C3"},
                              {"id": 130, "number": "C4", "enable": true, "views": []}, {"id": 140, "number": "C5", "enable": true, "views": ["01"]}],
                  "bd_currency": [{"id": 1, "number": "CNY"}],
                  "bos_appcache": [{"id": 1, "app": "er", "key": "erpayeeimport_11", "value": "er;er_payeer"}],
                  "perm_userperm": [{"id": 1, "org": 100, %s}, {"id": 2, "org": 110, %s}],
                  "er_stdconfig": [{"id": 5, "key": "payeer.datasegregation", "value": "true"}],
                  "bos_sysparameter": [{"id": 6, "app": "er", "org": 100, "key": "isgetaccountcurrency", "value": "1"}],
                  "er_payeer": [{"id": 60, "payer": 13, "isemployee": true, "isdefault": true}]},
                 "rows": [%s]}""".formatted(PERM, PERM, String.join(",", row(u1), row(u1),
                row(u3 + ", \"isdefault\": true, \"createorg\": \"C2\""), row(u3), row("\"createorg\": \"C9\""),
                row("\"createorg\": \"C3\""), row("\"createorg\": \"C4\""), row("\"createorg\": \"C5\""),
                row("\"isdefault\": true, CNY"), row("\"outpayer\": \"X\""), row("\"isemployee\": true"), row("\"outpayer\": \"ACME\", CNY"))));
        assertEquals("""
                2: 收款人已存在默认收款信息，无法再设置。
                3: 收款人已存在默认收款信息，无法再设置。
                4: 收款人不存在或者不在创建组织的范围内。
                5: 创建组织不存在。
                6: 创建组织已封存。
                7: 创建组织已禁用。
                8: 没有创建组织新增权限。
                9: 非职员的收款信息不能设置成默认。
                10: 收款分录取账户币种值，请输入“币种”。
                11: 收款人为空。
                1: saved 1000001
                12: saved 1000002
                """, Host.log(r));
        // The second added row is row 12. Its create org is filled with 100 and its account name
        // is copied from outpayer.
        JSONObject added = Host.rows(r, "er_payeer", "added").getJSONObject(1);
        assertEquals("100 ACME", added.getString("createorg") + " " + added.getString("payeraccountname"));
    }
}
