/*
 * Reads per-organization parameters of the er app from the parameter cache and converts them to
 * booleans, integers, raw strings and ControlMethodEnum levels. Most public methods name one
 * parameter key and delegate to getBoolParamResult or getStringParam. The two control-level
 * methods pass the raw value to ControlMethodEnum.of.
 */
package kd.fi.er.business.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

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
        // Accepts Boolean true, "true" in any case, or "1". So "TRUE" is true, while "0", "yes"
        // and null (String.valueOf gives "null") are false.
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * 是否启用与应付集成（下推财务应付单）。
     */
    public static boolean isEnablePushFinapbill(Long companyId) {
        return getBoolParamResult(companyId, "enablepushfinapbill");
    }

    /**
     * 组织的整数参数，未设置为 0。
     */
    public static int getloancheckparam(Long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("er", orgId, paramKey);
        // Non-null values go through ErCommonUtils.getPk, so a Number is narrowed, text like "3"
        // is parsed, and empty text gives 0. The long is then cut to int.
        return value == null ? 0 : ErCommonUtils.getPk(value).intValue();
    }

    /**
     * 是否启用差旅标准
     */
    public static boolean isEnableTripStandard(Long orgId) {
        return getBoolParamResult(orgId, "enabletripstandard");
    }

    /**
     * 差旅标准控制方式
     */
    public static ControlMethodEnum getTripStandardControlLevel(Long orgId) {
        // Unset or unknown values become NO_CONTROL through ControlMethodEnum.of.
        return ControlMethodEnum.of(SystemParamServiceHelper.loadAppParameterFromCache("er", orgId, "tripstandardcontrollevel"));
    }

    /**
     * 车型（座位等级）标准控制方式
     */
    public static ControlMethodEnum getVehicleStdControlLevel(Long orgId) {
        return ControlMethodEnum.of(SystemParamServiceHelper.loadAppParameterFromCache("er", orgId, "vehiclestdcontrollevel"));
    }

    /**
     * 报销金额是否必须大于 0
     */
    public static boolean isReimburseAmountLargerZero(Long orgId) {
        return getBoolParamResult(orgId, "reimburseamountlargerzero");
    }

    /**
     * 组织的参数值，未设置为 null。
     */
    private static String getStringParam(Long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("er", orgId, paramKey);
        // A non-null value of any type comes back as its String.valueOf text.
        return value == null ? null : String.valueOf(value);
    }

    /** 集成发票云影像 */
    public static boolean isMapInvoiceCloudImage(Long orgId) {
        return getBoolParamResult(orgId, "mapinvoicecloudimage");
    }

    /** 无纸化报销 */
    public static boolean isPaperlessReport(Long orgId) {
        return getBoolParamResult(orgId, "paperlessreport");
    }

    /** 报销金额允许超过发票金额 */
    public static Boolean isAmountOverInvoice(Long orgId) {
        // Boxed from getBoolParamResult, so it is never null.
        return getBoolParamResult(orgId, "amountoverinvoice");
    }

    /** 费用超出关联发票金额的提示方式："0" 不校验，"2" 错误，其他为警告 */
    public static String isExcessReim(Long orgId) {
        // Returns null when unset, so callers comparing codes must allow for that.
        return getStringParam(orgId, "excessreim");
    }

    /** 费用币别与发票币别的校验方式："0" 不校验，"2" 错误，其他为警告 */
    public static String checkInvoiceCurrencyType(Long orgId) {
        return getStringParam(orgId, "checkinvoicecurrencytype");
    }

    /**
     * 公司是否不允许删除已变更的出差申请单（tripchangedelete）。
     */
    public static boolean getTripChangeDelete(Long companyId) {
        return getBoolParamResult(companyId, "tripchangedelete");
    }

    /**
     * 收款分录是否取账户币种（参数 isgetaccountcurrency），未设置为 null。
     */
    public static String isgetaccountcurrency(Long orgId) {
        return getStringParam(orgId, "isgetaccountcurrency");
    }

    /**
     * 还款单是否必须关联收款单
     */
    public static boolean getRepayRelateReceive(Long companyId) {
        return getBoolParamResult(companyId, "repayrelatereceive");
    }

    /** 申请类单据需要影像（提交时须配置单据影像模板） */
    public static boolean isApplyBillNeedImage(Long orgId) {
        return getBoolParamResult(orgId, "applybillneedimage");
    }
}
