/*
 * Checks how reimbursement bill invoices are put into the billing pool on submit, audit and
 * saveinvoice, using sample data sets that some tests edit before the run. It checks the pool rows
 * added or changed with their balance, used amount and reimbursement status, the
 * small-reimbursement flag on the bills, and the requests to the invoice cloud that tie invoices
 * to bills or undo those ties.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class BillPoolOpTest {

    /**
     * Reaches the fixture's i-th reimbursement bill by position, so a test can edit it in place
     * before the run.
     */
    private static JSONObject bill(JSONObject data, int i) {
        return data.getJSONObject("entities").getJSONArray("er_dailyreimbursebill").getJSONObject(i);
    }

    @Test
    void submitPoolsInvoicesAndRefusesInvoiceAlreadyInPool() throws Exception {
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", Host.sample("billpool-submit.json").toJSONString());
        assertEquals("R-503: 发票00000509已在账单池INV-509中，请从账单池选取。\n", Host.messages(r));
        assertEquals("INV-501 100 100 submit;P-502 300 120 submit;",
                Host.list(Host.rows(r, "er_billingpool", "added"), "billno", "oribalanceamount", "oriusedamount", "reimstatus"));
        assertEquals("R-501 true;R-502 false;R-504 false;", Host.list(Host.rows(r, "er_dailyreimbursebill", "changed"), "billno", "issmallreim"));
        assertEquals("INV-501 1;", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status"));
    }

    @Test
    void syncRangeAndPoolChoiceDecideWhatIsPooled() throws Exception {
        JSONObject data = Host.sample("billpool-submit.json");
        // With sync range "2", only P-502 is pooled and nothing is refused.
        data.getJSONObject("entities").getJSONArray("er_billingpoolconfig").getJSONObject(0).put("rangofsync", "2");
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString());
        assertEquals("", Host.messages(r));
        assertEquals("P-502;", Host.list(Host.rows(r, "er_billingpool", "added"), "billno"));

        data = Host.sample("billpool-submit.json");
        // The second run zeroes INV-509's used amount, marks the third bill's first invoice as
        // taken from pool 90, and submits bill 503 alone, which raises INV-509's used amount to
        // 50.
        data.getJSONObject("entities").getJSONArray("er_billingpool").getJSONObject(0).put("oriusedamount", 0);
        bill(data, 2).getJSONArray("invoiceentry").getJSONObject(0).fluentPut("ispool", true).put("billingpoolid", 90);
        r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString(), 503L);
        assertEquals("", Host.messages(r));
        assertEquals("INV-509 50 submit;", Host.list(Host.rows(r, "er_billingpool", "changed"), "billno", "oriusedamount", "reimstatus"));
    }

    @Test
    void failedPoolCreationUndoesEveryCloudLinkOfTheBatch() throws Exception {
        JSONObject data = Host.sample("billpool-submit.json");
        bill(data, 3).fluentPut("costcompany", 100).getJSONArray("invoiceentry").getJSONObject(0).put("serialno", "INV-404");
        JSONObject r = Host.run("er_dailyreimbursebill", "submit", data.toJSONString());
        assertFalse(r.getBooleanValue("success"));
        assertEquals(0, Host.rows(r, "er_billingpool", "added").size());
        assertEquals("INV-501 [];", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "bills"));
        assertEquals("P-502;INV-501;", Host.list(Host.rows(r, "invoicecloud_request", "added").stream()
                .filter(o -> "deleteRelationBetweenInvoiceAndBill".equals(((JSONObject) o).getString("method")))
                .collect(JSONArray::new, JSONArray::add, JSONArray::addAll), "billno"));
    }

    @Test
    void auditWritesBackReimbursedStatusAndSkipsMissingPool() throws Exception {
        // P-601 ends at 120 used and still in reimbursement, while INV-602 ends at 100 and fully
        // reimbursed. No other pool row changes.
        JSONObject r = Host.run("er_dailyreimbursebill", "audit", Host.sample("billpool-audit.json").toJSONString());
        assertEquals("P-601 120 doingreim;INV-602 100 donereim;",
                Host.list(Host.rows(r, "er_billingpool", "changed"), "billno", "oriusedamount", "reimstatus"));
    }

    @Test
    void saveInvoicePoolsMultiReimbursedInvoiceAndClearsMissingPool() throws Exception {
        // P-701 is pooled with a balance of 300 and 100 used, and only its entry is flagged
        // ispool. In the request sent to the cloud, only P-701 allows repeat, and the repeat is
        // limited to er_billingpool.
        JSONObject r = Host.run("er_dailyreimbursebill", "saveinvoice", Host.sample("billpool-saveinvoice.json").toJSONString());
        assertEquals("P-701 300 100 doingreim;",
                Host.list(Host.rows(r, "er_billingpool", "added"), "billno", "oribalanceamount", "oriusedamount", "reimstatus"));
        JSONArray entries = Host.rows(r, "er_dailyreimbursebill", "changed").getJSONObject(0).getJSONArray("invoiceentry");
        assertEquals("P-701 true;INV-701 false;INV-799 false;", Host.list(entries, "serialno", "ispool"));
        JSONArray sent = Host.rows(r, "invoicecloud_request", "added").getJSONObject(0).getJSONArray("invoicedata");
        assertEquals("INV-701 false;INV-799 false;P-701 true;", Host.list(sent, "serialNo", "allowRepeat"));
        assertEquals("er_billingpool;", Host.list(sent.getJSONObject(2).getJSONArray("repeatBillsScope"), "entityId"));
    }
}
