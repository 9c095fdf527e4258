/*
 * Maps control-method parameter codes to constants, defaulting to no control.
 */
package kd.fi.er.common;

/**
 * 控制方式：参数值 0 不控制、1 严格控制、2 提示、3 填写说明
 */
public enum ControlMethodEnum {
    NO_CONTROL("0"), STRICT_CONTROL("1"), TIP_CONTROL("2"), DESC_CONTROL("3");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按参数值取控制方式，未知或未设置为不控制。 */
    public static ControlMethodEnum of(Object value) {
        for (ControlMethodEnum e : values()) {
            // Compares against String.valueOf, so a number and a string with the same digits
            // match: 2 and "2" both give TIP_CONTROL. Null becomes "null" and falls through to
            // NO_CONTROL.
            if (e.value.equals(String.valueOf(value))) {
                return e;
            }
        }
        return NO_CONTROL;
    }
}
