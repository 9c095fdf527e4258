/*
 * Sync range codes stored as strings. equalRange compares a config value, such as getRangOfSync,
 * with a constant's code.
 */
package kd.fi.er.business.billingpool.model;

/**
 * 账单池同步范围
 */
public enum PoolSyncRange {
    /** 全部发票 */
    ALL("1"),
    /** 多次报销及手工新增的发票 */
    MutilAndManual("2");

    private final String value;

    PoolSyncRange(String value) {
        this.value = value;
    }

    /**
     * A null range gives false, since value is always a literal.
     */
    public boolean equalRange(String range) {
        return value.equals(range);
    }
}
