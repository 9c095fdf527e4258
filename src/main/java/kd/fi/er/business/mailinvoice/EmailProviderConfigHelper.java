/*
 * Turns enabled er_email_provider rows into EmailProviderConfig objects that carry the provider
 * type, IMAP server, IMAP port and auth type.
 */
package kd.fi.er.business.mailinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * 邮箱提供商配置（er_email_provider）
 */
public final class EmailProviderConfigHelper {

    private EmailProviderConfigHelper() {
    }

    /**
     * 已启用的提供商配置。
     */
    public static EmailProviderConfig[] listActive() {
        // Only enabled rows, loading just the four fields used below.
        DynamicObject[] rows = BusinessDataServiceHelper.load("er_email_provider", "providertype,imapserver,imapport,authtype",
                new QFilter[]{new QFilter("enable", "=", true)});
        // One config per row in load order; no enabled rows give an empty array, not null.
        EmailProviderConfig[] configs = new EmailProviderConfig[rows.length];
        for (int i = 0; i < rows.length; i++) {
            configs[i] = new EmailProviderConfig(rows[i].getString("providertype"), rows[i].getString("imapserver"),
                    rows[i].getInt("imapport"), rows[i].getString("authtype"));
        }
        return configs;
    }
}
