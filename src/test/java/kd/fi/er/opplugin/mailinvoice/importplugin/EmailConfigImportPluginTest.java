/*
 * Runs the email-config import against providers, users, orgs and one stored config, then checks
 * three things: the per-row log, the fields filled on the single saved row, and that the stored
 * credential decrypts with AES-GCM back to the submitted text. The decryption relies on the layout
 * the plugin is expected to write: a 12-byte IV ahead of the ciphertext, and the key itself in
 * `encryptionkeyid`.
 */
package kd.fi.er.opplugin.mailinvoice.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class EmailConfigImportPluginTest {

    @Test
    void importEncryptsCodeFillsServerAndCompanyAndRefusesBadRows() throws Exception {
        // Row 1 passes although its provider type differs from the enabled provider's only by
        // surrounding spaces and letter case. Row 2 reuses the stored address, row 3 repeats row
        // 1's address within this run, row 4 names the disabled provider, row 5 a disabled user,
        // and row 6 an unknown company number.
        JSONObject r = Host.runImport("er_email_config", """
                {"entities": {
                  "er_email_provider": [{"id": 1, "providertype": "qq", "imapserver": "imap.qq.com", "imapport": 993, "enable": true},
                                        {"id": 2, "providertype": "163", "imapserver": "imap.163.com", "enable": false}],
                  "bos_user": [{"id": 11, "number": "U1", "enable": true, "entryentity": [{"dpt": {"id": 201}}]},
                               {"id": 12, "number": "U2", "enable": false}],
                  "bos_org": [{"id": 100, "number": "C1", "iscompany": true}, {"id": 201, "number": "D1", "parent": 100}],
                  "er_email_config": [{"id": 50, "emailaddress": "old@qq.com"}]},
                 "rows": [
                  {"emailaddress": "a@qq.com", "credential": "s3cret", "providertype": " QQ ", "userid": {"number": "U1"}},
                  {"emailaddress": "old@qq.com", "credential": "x", "providertype": "qq", "userid": {"number": "U1"}},
                  {"emailaddress": "a@qq.com", "credential": "x", "providertype": "qq", "userid": {"number": "U1"}},
                  {"emailaddress": "c@163.com", "credential": "x", "providertype": "163", "userid": {"number": "U1"}},
                  {"emailaddress": "d@qq.com", "credential": "x", "providertype": "qq", "userid": {"number": "U2"}},
                  {"emailaddress": "e@qq.com", "credential": "x", "providertype": "qq", "userid": {"number": "U1"}, "company": {"number": "C9"}}]}""");
        // Refusals are expected in row order, ahead of row 1's save line.
        assertEquals("""
                2: 邮箱地址已存在配置记录，不允许重复导入。
                3: 邮箱地址在本次导入中重复。
                4: “邮箱类型”不存在或未启用。
                5: “用户”已被禁用。
                6: “公司”不存在或已封存。
                1: saved 1000001
                """, Host.log(r));
        JSONArray added = Host.rows(r, "er_email_config", "added");
        JSONObject row = added.getJSONObject(0);
        // Company 100 is expected although the row names none: user U1's department 201 has parent
        // 100, the org with `iscompany` set. Server and port come from provider 1.
        assertEquals("1 100 imap.qq.com 993 1", String.join(" ", String.valueOf(added.size()), row.getString("company"),
                row.getString("imapserver"), row.getString("imapport"), row.getString("status")));
        // The decoded value is read as a 12-byte IV followed by ciphertext and a 128-bit tag.
        byte[] sealed = Base64.getDecoder().decode(row.getString("encryptedcredential"));
        assertFalse(row.getString("encryptedcredential").contains("s3cret"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // `encryptionkeyid` is decoded as the raw AES key, not looked up.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(row.getString("encryptionkeyid")), "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        // Decrypting from offset 12 to the end must give the original text back in UTF-8.
        assertEquals("s3cret", new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
    }
}
