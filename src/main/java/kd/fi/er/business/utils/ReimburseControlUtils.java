/*
 * Accessors for reimbursement control: the company's invoice-required parameter and the field name
 * used for personal reimbursement control.
 */
package kd.fi.er.business.utils;

/**
 * 报销控制公共方法
 */
public final class ReimburseControlUtils {

    private ReimburseControlUtils() {
    }

    /**
     * 公司参数 invoiceismust：报销是否必须附发票
     */
    public static Boolean invoiceIsMust(Long companyId) {
        // The primitive result is boxed, so this never returns null, and an unset parameter reads
        // as false.
        return SystemParamterUtil.getBoolParamResult(companyId, "invoiceismust");
    }

    /**
     * 个人报销控制的公司字段：申请人公司
     */
    public static String getPersonReimCtlCompanyField() {
        return "company";
    }
}
