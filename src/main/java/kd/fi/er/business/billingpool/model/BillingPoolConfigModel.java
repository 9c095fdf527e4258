/*
 * Holds one company's billing pool sync range code, read from a rangofsync config row. Compare it
 * with PoolSyncRange.equalRange.
 */
package kd.fi.er.business.billingpool.model;

/**
 * 公司的账单池配置
 */
public class BillingPoolConfigModel {

    private final String rangOfSync;

    public BillingPoolConfigModel(String rangOfSync) {
        this.rangOfSync = rangOfSync;
    }

    /** 同步范围，见 {@link PoolSyncRange} */
    public String getRangOfSync() {
        return rangOfSync;
    }
}
