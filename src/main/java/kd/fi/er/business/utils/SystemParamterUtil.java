package kd.fi.er.business.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 费用核算系统参数（应用 er，按组织）
 */
public final class SystemParamterUtil {

    private SystemParamterUtil() {
    }

    /**
     * 组织的布尔参数，未设置为 false。
     */
    public static boolean getBoolParamResult(Long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("er", orgId, paramKey);
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * 是否启用与应付集成（下推财务应付单）。
     */
    public static boolean isEnablePushFinapbill(Long companyId) {
        return getBoolParamResult(companyId, "enablepushfinapbill");
    }
}
