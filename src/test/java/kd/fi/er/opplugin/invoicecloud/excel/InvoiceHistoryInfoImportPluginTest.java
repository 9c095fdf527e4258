/*
 * Runs the invoice-history import through Host.runImport and compares the numbered per-row log and
 * the saved rows with fixed expectations. The `data` helper builds the payload: one reimbursement
 * bill BX1, a config entry and an existing invoice record for BX1/C1/N1. It also prefixes every
 * row with a valid bill number, bill type and date, so each row in a test changes only the fields
 * it probes. Each row is expected to fail its own check or be saved, independently of the other
 * rows.
 */
package kd.fi.er.opplugin.invoicecloud.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class InvoiceHistoryInfoImportPluginTest {

    /**
     * Each "{" in `rows` is rewritten so the row opens with BX1, the bill type and a valid date,
     * and the row's own keys follow. The tests expect a repeated key to win, so `{"billno":
     * "BX9"}` becomes `{"billno": "BX1", …, "billno": "BX9"}` and is refused as an unknown bill.
     * Any "{" inside a row value would be rewritten too.
     */
    private static String data(String importType, String rows) {
        return """
                {"option": {"importtype": "%s"},
                 "entities": {"er_dailyreimbursebill": [{"id": 301, "billno": "BX1", "currency": 2}],
                   "er_stdconfig": [{"id": 5, "key": "DigitalInvoiceTypes", "value": "30,31"}],
                   "er_invoiceinforptbill": [{"id": 70, "billno": "BX1", "invoicecode": "C1", "invoiceno": "N1"}]},
                 "rows": [%s]}""".formatted(importType, rows.replace("{", "{\"billno\": \"BX1\", \"billtype\": \"er_dailyreimbursebill\", \"invoicedate\": \"2024-01-05\", "));
    }

    @Test
    void importTakesBillCurrencyCutsTextsAndRefusesDateBillRateCodeAndNumberAndRepeatsOfNewImports() {
        // Only row 10 is expected to pass. Row 6 repeats stored record 70's code, number and bill.
        // Rows 7 to 9 show that length limits depend on `invoicetype`: a 13-char code is refused
        // at 12 for type 4, a 13-char number at 12 for type 1, and a 21-char number at 20 for type
        // 26. Type 31, listed in the er_stdconfig value, accepts a 13-char code and a 20-char
        // number.
        String rows = """
                {"invoicedate": "2023-02-29", "taxrate_invoice": 13},
                {"billno": "BX9", "taxrate_invoice": 13},
                {"taxrate_invoice": 13.5},
                {"invoicetype": "1"},
                {"taxrate_invoice": 0, "invoicetype": "1", "invoiceno": "N3"},
                {"taxrate_invoice": 0, "invoicetype": "1", "invoicecode": "C1", "invoiceno": "N1"},
                {"taxrate_invoice": 0, "invoicetype": "4", "invoicecode": "1234567890123", "invoiceno": "N4"},
                {"taxrate_invoice": 0, "invoicetype": "1", "invoicecode": "C5", "invoiceno": "1234567890123"},
                {"taxrate_invoice": 0, "invoicetype": "26", "invoiceno": "123456789012345678901"},
                {"taxrate_invoice": 0, "invoicetype": "31", "invoicecode": "1234567890123", "invoiceno": "12345678901234567890", "goodsname": "%s"}"""
                .formatted("g".repeat(120));
        JSONObject r = Host.runImport("er_invoiceinforptbill", data("new", rows));
        assertEquals("""
                1: 日期格式不正确;
                2: 单据编号不存在;
                3: 税率是范围[0,100]的整数。
                4: 税率范围应为[0,100]，请修改。
                5: “发票代码”和“发票号码”不能为空。
                6: “发票号码”、“发票代码”、“单据编号”都相同，请至少修改一项。
                7: 发票代码超长，长度最多12。
                8: 发票号码超长，长度最多12。
                9: 发票号码超长，长度最多20。
                10: saved 1000001
                """, Host.log(r));
        // Currency 2 is copied from bill 301 because the rows give none, count is expected to be
        // 1, and the 120-char goods name is cut to 100.
        JSONObject row = Host.rows(r, "er_invoiceinforptbill", "added").getJSONObject(0);
        assertEquals("2 1 100", row.getString("currency") + " " + row.getString("count") + " " + row.getString("goodsname").length());
        // Under importtype "update" the same code, number and bill as record 70 is saved, so the
        // repeat refusal is expected only for new imports.
        assertEquals("1: saved 1000001\n", Host.log(Host.runImport("er_invoiceinforptbill", data("update",
                "{\"taxrate_invoice\": 0, \"invoicetype\": \"1\", \"invoicecode\": \"C1\", \"invoiceno\": \"N1\"}"))));
    }

    @Test
    void rowWithoutDateOrWithBlankOrTextRateIsRefusedAloneAndTheOthersSaved() {
        // A null date, an empty rate and the text "6%" each refuse only their own row, while row 4
        // is still saved.
        JSONObject r = Host.runImport("er_invoiceinforptbill", data("new", """
                {"invoicedate": null, "taxrate_invoice": 6},
                {"taxrate_invoice": ""},
                {"taxrate_invoice": "6%"},
                {"taxrate_invoice": 6}"""));
        assertEquals("""
                1: 日期格式不正确;
                2: 税率是范围[0,100]的整数。
                3: 税率是范围[0,100]的整数。
                4: saved 1000001
                """, Host.log(r));
    }
}
