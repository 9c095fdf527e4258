/*
 * Runs save and delete on er_billingpool with sample JSON files and checks the billing-pool rows,
 * invoice-cloud invoices and requests, and mail scan records written. The expected strings show
 * Host.list joining the chosen fields of each row with spaces and ending each row with a
 * semicolon, so a whole table is compared in one assertion.
 */
package kd.fi.er.opplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class BillingPoolOpTest {

    @Test
    void saveNumbersRecordsSubmitsCloudInvoicesAndEditsProformaOnes() throws Exception {
        JSONObject r = Host.run("er_billingpool", "save", Host.sample("billingpool-save.json").toJSONString(), 501L, 502L, 503L, 504L);
        // Of the four ids, one is refused as a duplicate of the record in BP-005; its message has
        // an empty bill number before the colon.
        assertEquals(": 发票已在账单池BP-005中，不能重复录入。\n", Host.messages(r));
        // Three records are changed, one fewer than submitted, matching the single refusal.
        assertEquals("N-001 S-001;BP-002 S-002;N-003 1000001;",
                Host.list(Host.rows(r, "er_billingpool", "changed"), "billno", "serialno"));
        assertEquals("S-001 1 [501] null;S-002 1 [502] 500;",
                Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "status", "bills", "totalAmount"));
        // Status updates are sent for N-001 and BP-002, the two whose cloud invoices change. Every
        // stored record gets an editInvoice call, and N-003's call returns errcode 1001.
        assertEquals("updateInvoiceStatus N-001 0000;updateInvoiceStatus BP-002 0000;editInvoice N-001 0000;"
                        + "editInvoice BP-002 0000;editInvoice N-003 1001;",
                Host.list(Host.rows(r, "invoicecloud_request", "added"), "method", "billno", "errcode"));
    }

    @Test
    void statusUpdateSendsInvoiceTypeNumber() throws Exception {
        JSONObject r = Host.run("er_billingpool", "save", Host.sample("billingpool-save.json").toJSONString(), 501L, 502L);
        JSONArray sent = Host.rows(r, "invoicecloud_request", "added");
        // The two status requests send different invoice type values, 1 and PF.
        assertEquals("1 PF", sent.getJSONObject(0).getJSONArray("invoicedata").getJSONObject(0).getString("invoiceType")
                + " " + sent.getJSONObject(1).getJSONArray("invoicedata").getJSONObject(0).getString("invoiceType"));
    }

    @Test
    void invoiceUnknownToCloudFailsSaveAfterStoringAndStopsFurtherRequests() throws Exception {
        JSONObject data = Host.sample("billingpool-save.json");
        // Pointing the first record at serial S-404 makes the cloud reply that the invoice is not
        // found.
        data.getJSONObject("entities").getJSONArray("er_billingpool").getJSONObject(0).put("serialno", "S-404");
        JSONObject r = Host.run("er_billingpool", "save", data.toJSONString(), 501L, 502L);
        assertFalse(r.getBooleanValue("success"));
        assertTrue(r.getString("message").startsWith("update status fail:kd.bos.exception.KDBizException: update status fail:invoice S-404 not found"));
        assertEquals("N-001;BP-002;", Host.list(Host.rows(r, "er_billingpool", "changed"), "billno"));
        // Both records are stored before the failure, yet only one status request is sent, so the
        // error stops the second record's request.
        assertEquals("updateInvoiceStatus 1001;", Host.list(Host.rows(r, "invoicecloud_request", "added"), "method", "errcode"));
    }

    @Test
    void deleteDropsCloudLinksAndUnlinksMailRecordsOfMailSourcedOnes() throws Exception {
        JSONObject r = Host.run("er_billingpool", "delete", Host.sample("billingpool-delete.json").toJSONString());
        // BP-603 is refused because a reimbursement uses it; the other three are deleted and their
        // cloud invoices lose their bill links.
        assertEquals("BP-603: 账单池记录已被报销单使用，不能删除。\n", Host.messages(r));
        assertEquals("BP-601;BP-602;BP-604;", Host.list(Host.rows(r, "er_billingpool", "deleted"), "billno"));
        assertEquals("S-601 [];S-602 [];S-604 [];", Host.list(Host.rows(r, "invoicecloud_invoice", "changed"), "serialno", "bills"));
        // MAIL-002 keeps its status while a file still links BP-603; MAIL-003 links a record that came from the cloud
        JSONArray mails = Host.rows(r, "er_mail_invoice_scan", "changed");
        assertEquals("MAIL-001 1;MAIL-002 3;", Host.list(mails, "billno", "processstatus"));
        // All three of MAIL-001's file rows are cleared to id 0 with an empty number, while
        // MAIL-002 still links BP-603.
        assertEquals("0 ;0 ;0 ;603 BP-603;", Host.list(mails.getJSONObject(0).getJSONArray("invoicefileentry"), "billingpoolid", "billingpoolno")
                + Host.list(mails.getJSONObject(1).getJSONArray("invoicefileentry"), "billingpoolid", "billingpoolno"));
    }
}
