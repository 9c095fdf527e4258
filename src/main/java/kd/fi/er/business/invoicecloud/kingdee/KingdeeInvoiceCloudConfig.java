/*
 * Reads an organization's enabled invoice cloud config. isEnabled and getTaxRegNum each query
 * again through getConfig.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

/**
 * 发票云配置：每个组织一行（er_invoicecloudcfg：org、enable、taxregnum、firmname）。
 */
public final class KingdeeInvoiceCloudConfig {

    private KingdeeInvoiceCloudConfig() {
    }

    /**
     * 组织启用的发票云配置，未启用为 null。
     */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        // The enable filter makes disabled rows behave like missing ones.
        DynamicObject cfg = QueryServiceHelper.queryOne("er_invoicecloudcfg", "taxregnum,firmname",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", true)});
        return cfg == null ? null : new InvoiceCloudCfgBO(cfg.getString("taxregnum"), cfg.getString("firmname"));
    }

    public static boolean isEnabled(Long orgId) {
        return getConfig(orgId) != null;
    }

    /**
     * 启用的配置中的纳税人识别号，未启用或为空时为 null。
     */
    public static String getTaxRegNum(Long orgId) {
        InvoiceCloudCfgBO cfg = getConfig(orgId);
        // A null or empty tax number gives null, so callers need only one check.
        return cfg == null || cfg.getTaxRegnum() == null || cfg.getTaxRegnum().isEmpty() ? null : cfg.getTaxRegnum();
    }
}
