/*
 * Tests the repeat check on save of er_rel_expense_ratetype records. A record's create org,
 * invoice type, tax rate and entry rows (factor, mapped value, mapping type) together must not
 * repeat another record's. The ids after the data choose which records are saved, and messages
 * read "number: text".
 */
package kd.fi.er.validator.invoicecloud.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class GoodCodeMappingItemUniqueValidatorTest {

    /**
     * M1 and M2 are identical, M3 has no invoice type, rate or rows, and M4 differs from M1 only
     * in its row's inv_mappingtype "1".
     */
    private static final String DATA = """
            {"entities": {
              "bos_org": [{"id": 100, "name": "总公司"}],
              "bd_taxrate": [{"id": 7, "name": "13%"}],
              "er_rel_expense_ratetype": [
                {"id": 1, "number": "M1", "createorg": 100, "inv_invoicetype": "1", "inv_ratetype": 7,
                 "entryentity": [{"invoicefactor": "inv_ext_goodnames", "mapfactor": "餐饮", "inv_mappingtype": "0"}]},
                {"id": 2, "number": "M2", "createorg": 100, "inv_invoicetype": "1", "inv_ratetype": 7,
                 "entryentity": [{"invoicefactor": "inv_ext_goodnames", "mapfactor": "餐饮", "inv_mappingtype": "0"}]},
                {"id": 3, "number": "M3", "createorg": 100},
                {"id": 4, "number": "M4", "createorg": 100, "inv_invoicetype": "1", "inv_ratetype": 7,
                 "entryentity": [{"invoicefactor": "inv_ext_goodnames", "mapfactor": "餐饮", "inv_mappingtype": "1"}]}]}}""";

    @Test
    void saveRefusesRecordRepeatingStoredFactors() {
        // M2 repeats the stored M1 and is refused. M4, with mapping type "1", passes. This message
        // names the org and rate by their stored names (总公司, 13%) and the invoice type by its
        // display text.
        JSONObject r = Host.run("er_rel_expense_ratetype", "save", DATA, 2, 4);
        assertEquals("M2: 创建组织：总公司、发票类型：增值税专用发票、税率：13%、商品名称：餐饮（完全匹配）的组合值重复，请至少修改一项。\n",
                Host.messages(r));
    }

    @Test
    void repeatInBatchRefusesLaterRecordsAndSkipsStoredCheck() {
        // The repeat is found inside the batch: only the later record, M2, is refused, and the
        // message shows raw values 100, 1 and 7 instead of names. M1 draws no message although it
        // repeats the stored M2.
        JSONObject r = Host.run("er_rel_expense_ratetype", "save", DATA, 1, 2);
        assertEquals("M2: 创建组织:100;发票类型:1;税率:7;商品名称：餐饮（完全匹配）的组合值重复，请至少修改一项。\n", Host.messages(r));
    }

    @Test
    void newRecordsWithSameHeaderAndNoRowsRepeatInBatch() {
        // Adds a "new" array of two unsaved records with the same header and no rows. The only id
        // passed is 0, which is none of the stored records.
        JSONObject data = JSON.parseObject(DATA).fluentPut("new", JSON.parseArray("""
                [{"id": 11, "number": "N1", "createorg": 100, "inv_invoicetype": "2"},
                 {"id": 12, "number": "N2", "createorg": 100, "inv_invoicetype": "2"}]"""));
        JSONObject r = Host.run("er_rel_expense_ratetype", "save", data.toJSONString(), 0);
        // With no rate and no rows, the combination lists only the org and invoice type.
        assertEquals("N2: 创建组织:100;发票类型:2;的组合值重复，请至少修改一项。\n", Host.messages(r));
    }

    @Test
    void recordWithoutAnyFactorIsRefusedAndStopsRepeatChecksOfBatch() {
        // M3 is refused for lacking every factor. M2 draws no repeat message although it repeats
        // M1, so one such refusal ends the repeat checks for the whole batch.
        JSONObject r = Host.run("er_rel_expense_ratetype", "save", DATA, 2, 3);
        assertEquals("M3: 单据因素与发票因素至少需要录入一项。\n", Host.messages(r));
    }
}
