package kd.fi.er.opplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class BillPoolOpTest {

    private static JSONObject sample(String name) throws Exception {
        return JSON.parseObject(Files.readString(Path.of("samples", name)));
    }

    private static String list(JSONArray rows, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (Object o : rows) {
            for (String k : keys) {
                sb.append(((JSONObject) o).getString(k)).append(k.equals(keys[keys.length - 1]) ? ";" : " ");
            }
        }
        return sb.toString();
    }

    private static JSONObject bill(JSONObject data, int i) {
        return data.getJSONObject("entities").getJSONArray("er_dailyreimbursebill").getJSONObject(i);
    }

    @Test
    void submitPoolsInvoicesAndRefusesInvoiceAlreadyInPool() throws Exception {
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", sample("billpool-submit.json").toJSONString());
        assertEquals("R-503: 发票00000509已在账单池INV-509中，请从账单池选取。\n", Host.messages(r));
        assertEquals("INV-501 100 100 submit;P-502 300 120 submit;",
                list(Host.rows(r, "er_billingpool", "added"), "billno", "oribalanceamount", "oriusedamount", "reimstatus"));
        assertEquals("R-501 true;R-502 false;R-504 false;", list(Host.rows(r, "er_dailyreimbursebill", "changed"), "billno", "issmallreim"));
        assertEquals("INV-501 1;", list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status"));
    }

    @Test
    void syncRangeAndPoolChoiceDecideWhatIsPooled() throws Exception {
        JSONObject data = sample("billpool-submit.json");
        data.getJSONObject("entities").getJSONArray("er_billingpoolconfig").getJSONObject(0).put("rangofsync", "2");
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString());
        assertEquals("", Host.messages(r));
        assertEquals("P-502;", list(Host.rows(r, "er_billingpool", "added"), "billno"));

        data = sample("billpool-submit.json");
        data.getJSONObject("entities").getJSONArray("er_billingpool").getJSONObject(0).put("oriusedamount", 0);
        bill(data, 2).getJSONArray("invoiceentry").getJSONObject(0).fluentPut("ispool", true).put("billingpoolid", 90);
        r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString(), 503L);
        assertEquals("", Host.messages(r));
        assertEquals("INV-509 50 submit;", list(Host.rows(r, "er_billingpool", "changed"), "billno", "oriusedamount", "reimstatus"));
    }

    @Test
    void failedPoolCreationUndoesEveryCloudLinkOfTheBatch() throws Exception {
        JSONObject data = sample("billpool-submit.json");
        bill(data, 3).fluentPut("costcompany", 100).getJSONArray("invoiceentry").getJSONObject(0).put("serialno", "INV-404");
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString());
        assertFalse(r.getBooleanValue("success"));
        assertEquals(0, Host.rows(r, "er_billingpool", "added").size());
        assertEquals("INV-501 [];", list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "bills"));
        assertEquals("P-502;INV-501;", list(Host.rows(r, "invoicecloud_request", "added").stream()
                .filter(o -> "deleteRelationBetweenInvoiceAndBill".equals(((JSONObject) o).getString("method")))
                .collect(JSONArray::new, JSONArray::add, JSONArray::addAll), "billno"));
    }

    @Test
    void auditWritesBackReimbursedStatusAndSkipsMissingPool() throws Exception {
        JSONObject r = Host.run("er_dailyreimbursebill", "audit", sample("billpool-audit.json").toJSONString());
        assertEquals("P-601 120 doingreim;INV-602 100 donereim;",
                list(Host.rows(r, "er_billingpool", "changed"), "billno", "oriusedamount", "reimstatus"));
    }

    @Test
    void saveInvoicePoolsMultiReimbursedInvoiceAndClearsMissingPool() throws Exception {
        JSONObject r = Host.run("er_dailyreimbursebill", "saveinvoice", sample("billpool-saveinvoice.json").toJSONString());
        assertEquals("P-701 300 100 doingreim;",
                list(Host.rows(r, "er_billingpool", "added"), "billno", "oribalanceamount", "oriusedamount", "reimstatus"));
        JSONArray entries = Host.rows(r, "er_dailyreimbursebill", "changed").getJSONObject(0).getJSONArray("invoiceentry");
        assertEquals("P-701 true;INV-701 false;INV-799 false;", list(entries, "serialno", "ispool"));
    }
}
