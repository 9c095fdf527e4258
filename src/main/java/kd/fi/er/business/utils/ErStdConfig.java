/*
 * Reads expense-standard settings stored as key/value rows in er_stdconfig. It turns them into
 * typed values: raw strings, booleans, decimals, an integer, a string set and a tax formula. Each
 * accessor goes through get, which runs the query each time it is called.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;

/**
 * 费用标准配置：配置表 er_stdconfig 中按 key 保存的 value。
 */
public final class ErStdConfig {

    private ErStdConfig() {
    }

    /**
     * 配置值，未配置为 null。
     */
    public static String get(String key) {
        // queryOne returns a single row, so if a key is stored more than once, only one value is
        // used.
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 配置值为 true 时为 true。
     */
    public static boolean getBoolean(String key) {
        // Boolean.parseBoolean ignores case and gives false for null, so a missing key, or any
        // value other than "true" in some case, reads as false.
        return Boolean.parseBoolean(get(key));
    }

    /**
     * 收款信息与单据金额允许的尾差（配置 accentrydiffrange），未配置或非数值为 0。
     */
    public static BigDecimal getSafeAccentryDiffRange() {
        return getDecimal("accentrydiffrange");
    }

    private static BigDecimal getDecimal(String key) {
        String value = get(key);
        // NumberUtils.isParsable is false for null, so missing, empty or non-numeric values give
        // ZERO, while "0.05" gives 0.05.
        return NumberUtils.isParsable(value) ? new BigDecimal(value) : BigDecimal.ZERO;
    }

    /**
     * 发票必须关联费用明细
     */
    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("invoicemustwithexpense");
    }

    /**
     * 发票金额校验方式："2" 校验发票明细金额与发票金额一致
     */
    public static String getInvoiceTotalAmountCheck() {
        return get("invoicetotalamountcheck");
    }

    /**
     * 是否启用附件 OCR 分类（enable_ocr）。
     */
    public static boolean getEnableOcr() {
        return getBoolean("enable_ocr");
    }

    /**
     * OCR 分类器编码（ocr_cls_number）。
     */
    public static String getCLSNumber() {
        return get("ocr_cls_number");
    }

    /**
     * 收款信息是否按创建组织隔离（配置 payeer.datasegregation）。
     */
    public static boolean getPayeerDataSegregation() {
        return getBoolean("payeer.datasegregation");
    }

    /**
     * 回传发票云的抵扣金额（postBackType）：2 为抵扣税额加转出税额，3 为税额，其他为抵扣税额；未配置为 1。
     */
    public static Integer getPostBackTeype() {
        String value = get("postBackType");
        // A missing or empty value gives 1; any other value must be an integer text, or
        // Integer.valueOf throws NumberFormatException.
        return value == null || value.isEmpty() ? 1 : Integer.valueOf(value);
    }

    /**
     * 撤销提交时发票状态改为未使用（setInvoiceStatusUnusedWhenUnsubmit）。
     */
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        return getBoolean("setInvoiceStatusUnusedWhenUnsubmit");
    }

    /**
     * 保存时调用影像（saveinvokeimage）：保存即取影像编码。
     */
    public static boolean isSaveInvokeImage() {
        return getBoolean("saveinvokeimage");
    }

    /**
     * 抹平费用与发票税额尾差的操作类型（cleardifop，逗号分隔，如 "save,submit"），未配置为空。
     */
    public static Set<String> getClearDifOp() {
        String value = get("cleardifop");
        // Pieces are trimmed, so "save, submit" gives {save, submit}. When the key is missing, an
        // immutable empty set is returned.
        return value == null ? Set.of() : Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toSet());
    }

    /**
     * 税额尾差抹平的上限（taxdifferenceclear），未配置或非数值为 0。
     */
    public static BigDecimal taxDifferenceClear() {
        return getDecimal("taxdifferenceclear");
    }

    /**
     * 发票云可抵扣（invoiceclouddeductible）：发票行取一对一费用的可抵扣税额与进项转出。
     */
    public static boolean getInvoiceCloudDeductible() {
        return getBoolean("invoiceclouddeductible");
    }

    /**
     * 费用价格公式（approvetaxformula）："1" 为审批金额减税额，其他为审批金额减可抵扣税额。
     */
    public static AmountFunction getApproveTaxFormulaFunction() {
        // The lambda receives amount, deductibleTax and tax. For example, amount 106, deductible 4
        // and tax 6 give 100 with "1", and 102 otherwise, including when the key is unset.
        return "1".equals(get("approvetaxformula")) ? (amount, deductibleTax, tax) -> amount.subtract(tax)
                : (amount, deductibleTax, tax) -> amount.subtract(deductibleTax);
    }
}
