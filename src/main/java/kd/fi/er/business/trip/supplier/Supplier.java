/*
 * Lists the travel service providers, and getValue returns each constant's name as its stored
 * identifier.
 */
package kd.fi.er.business.trip.supplier;

/**
 * 商旅服务商
 */
public enum Supplier {
    DIDI, CHAILVYIHAO, MEITUAN_NEW, XIECHENG, MEIYA, TONGCHENG, ALI;

    /**
     * 服务商标识（单据、账单与服务商信息 er_biz_info 中保存的值）
     */
    public String getValue() {
        return name();
    }
}
