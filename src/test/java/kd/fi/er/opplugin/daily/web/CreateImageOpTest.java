/*
 * Checks how image numbers are handed out when expense bills are submitted or saved, using sample
 * JSON data sets that some tests edit before the run. Numbers are written onto the bills, recorded
 * in task_billimagemap and, on submit, logged in er_invoicelog. A missing image print template
 * makes submit fail and delete an image row already recorded for a bill. On save, new numbers
 * appear only once the saveinvokeimage setting is added.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class CreateImageOpTest {

    @Test
    void submitNumbersEachBillWritesImagenoAndLogsTheNotice() throws Exception {
        JSONObject r = Host.run("er_dailyloanbill", "submit", Host.sample("image-numbers-submit.json").toJSONString());
        assertEquals("L1 B 1 IMG1000005;L2 B 1 IMG1000006;",
                Host.list(Host.rows(r, "er_dailyloanbill", "changed"), "billno", "billstatus", "needimagescan", "imageno"));
        assertEquals("1 IMG1000005 10 100;2 IMG1000006 10 100;",
                Host.list(Host.rows(r, "task_billimagemap", "added"), "billid", "imagenumber", "creator", "orgid"));
        assertEquals("L1 NOTIFY_SHARE;L2 NOTIFY_SHARE;", Host.list(Host.rows(r, "er_invoicelog", "added"), "billno", "optype"));
    }

    @Test
    void submitWithoutImageTemplateIsRefusedAndRollbackDeletesTheBillsImage() throws Exception {
        JSONObject data = Host.sample("image-numbers-submit.json");
        JSONObject entities = data.getJSONObject("entities");
        entities.remove("er_imageprinttpl");
        entities.put("task_billimagemap", JSON.parseArray("[{\"id\": 5, \"billid\": \"2\", \"imagenumber\": \"IMG-L2\"}]"));
        JSONObject r = Host.run("er_dailyloanbill", "submit", data.toJSONString());
        // The refusal is keyed by null rather than by a bill number, no bill is changed, and the
        // map row seeded for bill 2 with IMG-L2 ends up in the deleted set.
        assertEquals("null: 请联系管理员配置单据影像模板。\n", Host.messages(r));
        assertEquals("", Host.list(Host.rows(r, "er_dailyloanbill", "changed"), "billno"));
        assertEquals("IMG-L2;", Host.list(Host.rows(r, "task_billimagemap", "deleted"), "imagenumber"));
    }

    @Test
    void saveNumbersAfterItsTransactionOnlyWhenConfiguredAndKeepsAHeldNumber() throws Exception {
        JSONObject data = Host.sample("invoice-tax-smoothing.json");
        JSONObject entities = data.getJSONObject("entities");
        entities.put("task_billimagemap", JSON.parseArray("[{\"id\": 5, \"billid\": \"2\", \"imagenumber\": \"IMG-R2\"}]"));
        // The first bill's first invoice is given invoice source 2. The expected result shows that
        // bill with needimagescan 1, while the others show 2.
        entities.getJSONArray("er_dailyreimbursebill").getJSONObject(0).getJSONArray("invoiceentry").getJSONObject(0).put("invoicefrom", "2");
        assertEquals("", Host.list(Host.rows(Host.run("er_dailyreimbursebill", "save", data.toJSONString()), "task_billimagemap", "added"), "billid"));
        entities.getJSONArray("er_stdconfig").add(JSON.parseObject("{\"id\": 4, \"key\": \"saveinvokeimage\", \"value\": \"true\"}"));
        JSONObject r = Host.run("er_dailyreimbursebill", "save", data.toJSONString());
        assertEquals("R-1 1 IMG1000008;R-2 2 IMG-R2;R-3 2 IMG1000009;R-4 2 IMG1000010;",
                Host.list(Host.rows(r, "er_dailyreimbursebill", "changed"), "billno", "needimagescan", "imageno"));
    }
}
