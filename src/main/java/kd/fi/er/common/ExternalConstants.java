/*
 * Holds fixed business-type tags that appear in external travel bill numbers.
 */
package kd.fi.er.common;

/**
 * 外部（商旅服务商）约定的常量
 */
public final class ExternalConstants {

    /**
     * 携程账单编号中的业务类型标记（机票、酒店、火车票、用车），去掉后为账单编号前缀
     */
    public static final String[] CTRIP_BUSINESSTYPE = {"FLT", "HTL", "TRN", "CAR"};

    private ExternalConstants() {
    }
}
