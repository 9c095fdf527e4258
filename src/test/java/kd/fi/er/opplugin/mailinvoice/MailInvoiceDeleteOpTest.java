/*
 * Runs the mail-invoice delete and expects each mail whose file entries hold any nonzero
 * billingpoolid to be refused under its billno, while the other mails in the same run are still
 * deleted.
 */
package kd.fi.er.opplugin.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class MailInvoiceDeleteOpTest {

    @Test
    void deleteRefusesMailWhoseFileMadeBillingPoolRecord() {
        // Mail 1 has only pool id 0 and mail 3 has no entries, so both are deleted. Mail 2 fails
        // on its second entry, 500, which shows one nonzero entry is enough. Success is expected
        // to be false once any mail is refused.
        JSONObject r = Host.run("er_mail_invoice_scan", "delete", """
                {"entities": {"er_mail_invoice_scan": [
                  {"id": 1, "billno": "M1", "invoicefileentry": [{"billingpoolid": 0}]},
                  {"id": 2, "billno": "M2", "invoicefileentry": [{"billingpoolid": 0}, {"billingpoolid": 500}]},
                  {"id": 3, "billno": "M3"}]}}""");
        assertFalse(r.getBooleanValue("success"));
        assertEquals("M2: 该邮件已生成账单池，请先删除对应的账单池后再删除邮件记录。\n", Host.messages(r));
        assertEquals("[1,3]", Host.rows(r, "er_mail_invoice_scan", "deleted").stream()
                .map(o -> ((JSONObject) o).getString("id")).toList().toString().replace(" ", ""));
    }
}
