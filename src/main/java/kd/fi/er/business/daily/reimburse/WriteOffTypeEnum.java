/*
 * Write-off method codes. ORGI_WO, with code "1", is the only constant defined.
 */
package kd.fi.er.business.daily.reimburse;

/**
 * 核销方式（费用管理参数 er010）
 */
public enum WriteOffTypeEnum {

    /** 原币核销 */
    ORGI_WO("1");

    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
