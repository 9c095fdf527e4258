package kd.fi.er.common;

/**
 * 单据状态（billstatus 的值）
 */
public enum ErBillStatusEnum {
    A, D, G, H
}
