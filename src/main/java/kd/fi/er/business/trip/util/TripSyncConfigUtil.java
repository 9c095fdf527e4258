/*
 * Reads an integer from er_stdconfig through ErStdConfig and falls back to a default when the
 * value is missing or not an integer.
 */
package kd.fi.er.business.trip.util;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 商旅同步配置（配置表 er_stdconfig）
 */
public final class TripSyncConfigUtil {

    private TripSyncConfigUtil() {
    }

    /**
     * 整数配置值，未配置或不是整数时为默认值
     */
    public static int getIntValue(String key, int defaultValue) {
        String value = ErStdConfig.get(key);
        try {
            // Surrounding spaces are trimmed, so " 30 " reads as 30, while 30.5 or abc return
            // defaultValue.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
