package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class ErPayeerImportDataPluginTest {

    private static String data(String rows) {
        return """
                {"context": {"userId": 11, "orgId": 100},
                 "entities": {
                  "bos_user": [{"id": 11, "number": "U1", "name": "Zhang", "entryentity": [{"dpt": {"id": 201}}]},
                               {"id": 13, "number": "U3", "entryentity": [{"dpt": {"id": 202}}]}],
                  "bos_org": [{"id": 100, "number": "C1", "enable": true, "iscompany": true, "views": ["01"]},
                              {"id": 201, "number": "D1", "parent": 100}, {"id": 202, "number": "D2", "parent": 110},
                              {"id": 110, "number": "C2", "enable": true, "iscompany": true, "views": ["01"]},
                              {"id": 120, "number": "C3", "enable": false}, {"id": 130, "number": "C4", "enable": true, "views": []},
                              {"id": 140, "number": "C5", "enable": true, "views": ["01"]}],
                  "bd_currency": [{"id": 1, "number": "CNY"}],
                  "bos_appcache": [{"id": 1, "app": "er", "key": "erpayeeimport_11", "value": "er;er_payeer"}],
                  "perm_userperm": [{"id": 1, "user": 11, "app": "er", "entity": "er_payeer", "permitem": "47156aff000000ac", "org": 100},
                                    {"id": 2, "user": 11, "app": "er", "entity": "er_payeer", "permitem": "47156aff000000ac", "org": 110}],
                  "er_stdconfig": [{"id": 5, "key": "payeer.datasegregation", "value": "true"}],
                  "bos_sysparameter": [{"id": 6, "app": "er", "org": 100, "key": "isgetaccountcurrency", "value": "1"}],
                  "er_payeer": [{"id": 60, "payer": 13, "isemployee": true, "isdefault": true}]},
                 "rows": [%s]}""".formatted(rows);
    }

    @Test
    void importFillsCreateOrgAndAccountName() {
        JSONObject r = Host.runImport("er_payeer", data("""
                {"isemployee": true, "isdefault": true, "payer": {"importprop": "number", "number": "U1", "name": "Zhang"}, "currency": {"number": "CNY"}},
                {"outpayer": "ACME", "currency": {"number": "CNY"}}"""));
        assertEquals("1: saved 1000001\n2: saved 1000002\n", Host.log(r));
        JSONObject second = Host.rows(r, "er_payeer", "added").getJSONObject(1);
        assertEquals("100 ACME", second.getString("createorg") + " " + second.getString("payeraccountname"));
    }

    @Test
    void rowsFailOnCreateOrgPermissionScopeDefaultAndCurrency() {
        String c = ", \"currency\": {\"number\": \"CNY\"}";
        String u1 = "\"isemployee\": true, \"isdefault\": true, \"payer\": {\"importprop\": \"number\", \"number\": \"U1\"}" + c;
        String u3 = "\"isemployee\": true, \"payer\": {\"importprop\": \"number\", \"number\": \"U3\"}" + c;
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
                """, Host.log(Host.runImport("er_payeer", data(String.join(",\n",
                "{" + u1 + "}", "{" + u1 + "}",
                "{" + u3 + ", \"isdefault\": true, \"createorg\": {\"importprop\": \"number\", \"number\": \"C2\"}}",
                "{" + u3 + "}",
                "{\"createorg\": {\"importprop\": \"number\", \"number\": \"C9\"}}",
                "{\"createorg\": {\"importprop\": \"number\", \"number\": \"C3\"}}",
                "{\"createorg\": {\"importprop\": \"number\", \"number\": \"C4\"}}",
                "{\"createorg\": {\"importprop\": \"number\", \"number\": \"C5\"}}",
                "{\"isdefault\": true" + c + "}", "{\"outpayer\": \"X\"}", "{\"isemployee\": true}")))));
    }
}
