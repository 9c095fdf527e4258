package kd.fi.er.business.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 配置值为 true 时为 true。
     */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /**
     * 收款信息与单据金额允许的尾差（配置 accentrydiffrange），未配置或非数值为 0。
     */
    public static BigDecimal getSafeAccentryDiffRange() {
        String value = get("accentrydiffrange");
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
        return value == null || value.isEmpty() ? 1 : Integer.valueOf(value);
    }

    /**
     * 撤销提交时发票状态改为未使用（setInvoiceStatusUnusedWhenUnsubmit）。
     */
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        return getBoolean("setInvoiceStatusUnusedWhenUnsubmit");
    }
}
