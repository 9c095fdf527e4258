/*
 * Checks how reimbursement bill operations keep invoice status in the invoice cloud in step:
 * delete frees invoices, saveinvoice audits them and unaudit of a checking pay bill sets them back
 * to submitted. The tests read the requests recorded in invoicecloud_request, the changed invoice
 * rows and the bills that were deleted or changed. A bill the cloud refuses stays as it was and
 * gets a message, and a refused request is followed by one that restores the invoice status.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.opplugin.invoicecloud.kingdee.BillDeletePlugin;
import kd.fi.er.testing.Host;

class InvoiceCloudOpTest {

    @Test
    void deleteFreesInvoicesAtCloudAndKeepsBillCloudRefuses() throws Exception {
        JSONObject data = Host.sample("invoicecloud-delete.json");
        // Registers the delete plugin as operation 9 with sync true, which comes back in the
        // request as operationId 9 and async false.
        data.getJSONObject("entities").put("er_operation",
                JSON.parseArray("[{\"id\": 9, \"plugin\": \"" + BillDeletePlugin.class.getName() + "\", \"sync\": true}]"));
        JSONObject r = Host.run("er_dailyreimbursebill", "delete", data.toJSONString());
        assertEquals("R-001;R-002;R-004;", Host.list(Host.rows(r, "er_dailyreimbursebill", "deleted"), "billno"));
        JSONObject sent = Host.rows(r, "invoicecloud_request", "added").getJSONObject(0);
        assertEquals("INV-001 90 1 100;", Host.list(sent.getJSONArray("invoicedata"), "serialNo", "offsetAmount", "invoiceFrom", "invoiceOrgId"));
        JSONObject operation = sent.getJSONObject("billoperation");
        assertEquals("R-001 9 false", String.join(" ", operation.getString("billNumber"), operation.getString("operationId"), operation.getString("async")));
        assertEquals("INV-001 0 [];INV-002 0 [];", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status", "bills"));
        assertEquals("null: 单据R-003执行删除失败。原因：更新发票状态失败，失败原因：更新发票状态失败，失败原因：invoice INV-404 not found。。。\n",
                Host.messages(r));
    }

    @Test
    void deleteRunsForBillWithoutCompanyAndWithoutCloudProvider() throws Exception {
        JSONObject data = Host.sample("invoicecloud-delete.json");
        data.getJSONObject("entities").getJSONArray("er_dailyreimbursebill").getJSONObject(1).remove("company");
        JSONObject r = Host.run("er_dailyreimbursebill", "delete", data.toJSONString());
        assertEquals("R-001;R-002;R-004;", Host.list(Host.rows(r, "er_dailyreimbursebill", "deleted"), "billno"));

        data = Host.sample("invoicecloud-delete.json");
        data.getJSONObject("entities").remove("er_invoicecloudprovider");
        r = Host.run("er_dailyreimbursebill", "delete", data.toJSONString());
        assertEquals("R-001;R-002;R-004;", Host.list(Host.rows(r, "er_dailyreimbursebill", "deleted"), "billno"));
    }

    @Test
    void batchDeleteKeepsEveryBillTheCloudRefuses() throws Exception {
        JSONObject data = Host.sample("invoicecloud-delete.json");
        data.getJSONObject("entities").getJSONArray("er_dailyreimbursebill").getJSONObject(1)
                .getJSONArray("invoiceentry").getJSONObject(0).put("serialno", "INV-405");
        JSONObject r = Host.run("er_dailyreimbursebill", "delete", data.toJSONString(), 202L, 203L);
        assertEquals(0, Host.rows(r, "er_dailyreimbursebill", "deleted").size());
        assertEquals(2, r.getJSONArray("messages").size());
    }

    @Test
    void failedDeleteRestoresStatusFromBillStatus() throws Exception {
        // A restores submitted, D submitted unless the setting says unused, H none (already unused)
        String[][] cases = {{"A", "false", "0;1;"}, {"D", "false", "0;1;"}, {"D", "true", "0;"}, {"H", "false", "0;"}};
        for (String[] c : cases) {
            JSONObject data = Host.sample("invoicecloud-delete.json");
            JSONObject entities = data.getJSONObject("entities");
            entities.getJSONArray("er_dailyreimbursebill").getJSONObject(2).put("billstatus", c[0]);
            entities.put("er_stdconfig", JSON.parseArray("[{\"id\": 9, \"key\": \"setInvoiceStatusUnusedWhenUnsubmit\", \"value\": \"" + c[1] + "\"}]"));
            JSONObject r = Host.run("er_dailyreimbursebill", "delete", data.toJSONString(), 203L);
            assertFalse(r.getBooleanValue("success"));
            // The case label, such as "Dfalse", names the failing case. Two recorded statuses
            // ("0;1;", length 4) come with one invoice log row, and one status ("0;") with none.
            assertEquals(c[2], Host.list(Host.rows(r, "invoicecloud_request", "added"), "status"), c[0] + c[1]);
            assertEquals(c[2].length() > 3 ? 1 : 0, Host.rows(r, "er_invoicelog", "added").size());
        }
    }

    @Test
    void saveInvoiceAuditsInvoicesAndChecksTotalAmount() throws Exception {
        JSONObject r = Host.run("er_dailyreimbursebill", "saveinvoice", Host.sample("invoicecloud-saveinvoice.json").toJSONString());
        assertEquals("S-003: 费用金额合计300大于发票金额合计100。\n", Host.messages(r));
        assertEquals("S-001 1;S-002 2;", Host.list(Host.rows(r, "er_dailyreimbursebill", "changed"), "billno", "needimagescan"));
        assertEquals("S-001 2 IMG-301;S-002 2 null;", Host.list(Host.rows(r, "invoicecloud_request", "added"), "billno", "status", "cover"));
        assertEquals("INV-101 2;P-102 2;INV-201 2;", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status"));
    }

    @Test
    void failedSaveInvoiceSetsInvoicesBackToUnused() throws Exception {
        // The first bill's second invoice is turned into the missing P-404. The request with
        // status 2 fails with errcode 1001, a status 0 request follows, and the bill stays
        // unchanged.
        JSONObject data = Host.sample("invoicecloud-saveinvoice.json");
        data.getJSONObject("entities").getJSONArray("er_dailyreimbursebill").getJSONObject(0)
                .getJSONArray("invoiceentry").getJSONObject(1).put("serialno", "P-404");
        JSONObject r = Host.run("er_dailyreimbursebill", "saveinvoice", data.toJSONString(), 301L);
        assertFalse(r.getBooleanValue("success"));
        assertEquals("2 1001;0 1001;", Host.list(Host.rows(r, "invoicecloud_request", "added"), "status", "errcode"));
        assertEquals(0, Host.rows(r, "er_dailyreimbursebill", "changed").size());
    }

    @Test
    void unauditDeletesExternalBillAndSetsInvoicesBackToSubmitted() throws Exception {
        JSONObject r = Host.run("er_checkingpaybill", "unaudit", Host.sample("invoicecloud-unaudit.json").toJSONString());
        assertEquals("CP-003: 调用星空企业版反审核并删除接口失败，原因：[AP_PAYBILL CP-003 not found]。\n", Host.messages(r));
        assertEquals("CP-001;CP-002;", Host.list(Host.rows(r, "isc_external_bill", "deleted"), "number"));
        assertEquals("CP-001 A;CP-002 A;CP-004 A;", Host.list(Host.rows(r, "er_checkingpaybill", "changed"), "billno", "billstatus"));
        assertEquals("INV-401 1;INV-402 1;INV-404 1;", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status"));
    }

    @Test
    void unauditWithoutFlowSkipsExternalSystem() throws Exception {
        JSONObject data = Host.sample("invoicecloud-unaudit.json");
        data.getJSONObject("entities").remove("isc_service_flow");
        JSONObject r = Host.run("er_checkingpaybill", "unaudit", data.toJSONString());
        assertEquals("", Host.messages(r));
        assertEquals(0, Host.rows(r, "isc_external_bill", "deleted").size());
        assertEquals(4, Host.rows(r, "er_checkingpaybill", "changed").size());
    }
}
