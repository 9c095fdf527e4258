/*
 * Immutable holder of one mail provider's connection settings, fixed at construction.
 */
package kd.fi.er.common.mailinvoice;

/**
 * 邮箱提供商配置：邮箱类型及其 IMAP 服务器、端口和认证类型。
 */
public class EmailProviderConfig {

    private final String providerType;
    private final String imapServer;
    /**
     * A primitive int, so an absent port cannot be represented as null.
     */
    private final int imapPort;
    private final String authType;

    /**
     * No argument is validated; null strings are stored as given.
     */
    public EmailProviderConfig(String providerType, String imapServer, int imapPort, String authType) {
        this.providerType = providerType;
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        this.authType = authType;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getImapServer() {
        return imapServer;
    }

    public int getImapPort() {
        return imapPort;
    }

    public String getAuthType() {
        return authType;
    }
}
