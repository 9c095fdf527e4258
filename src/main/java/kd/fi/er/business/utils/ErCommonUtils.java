/*
 * Shared helpers for expense bills. They turn base-data references or raw values into long keys,
 * check a data object's schema, read per-company parameters of the er app, and read a localized
 * name with an empty-string fallback.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 费用核算公共方法
 */
public final class ErCommonUtils {

    private ErCommonUtils() {
    }

    /**
     * 取主键：基础资料取其主键，数值取其值，空值为 null。
     */
    public static Long getPk(Object value) {
        // A DynamicObject contributes its pk value; any other value is taken as the key itself.
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // Other types are parsed from their trimmed text: " 15 " gives 15 and an empty string
        // gives 0, while non-numeric text makes Long.valueOf throw NumberFormatException.
        String text = pk.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    /**
     * 对象是否包含全部属性。
     */
    public static boolean hasProperties(DynamicObject dataEntity, String[] properties) {
        // A null object gives false. Otherwise an empty array gives true, and the first missing
        // key stops the scan with false.
        if (dataEntity == null) {
            return false;
        }
        for (String property : properties) {
            if (!dataEntity.getDynamicObjectType().getProperties().containsKey(property)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 公司的费用管理参数（应用 er），未设置为 null。
     */
    public static Object getEMParameter(Long companyId, String paramKey) {
        return SystemParamServiceHelper.loadAppParameterFromCache("er", companyId, paramKey);
    }

    /**
     * 公司是否对该单据启用存量借款控制：参数 storagelimits 列出的单据（以逗号分隔）。
     */
    public static boolean storageLimits(Long companyId, String entityKey) {
        Object value = getEMParameter(companyId, "storagelimits");
        // The list is an exact match on the raw comma split, and pieces are not trimmed, so "a, b"
        // contains "a" and " b" but not "b".
        return value != null && Arrays.asList(value.toString().split(",")).contains(entityKey);
    }

    /**
     * 费用承担部门/公司显示方式（参数 expenseassumeshowtypes）：1 单头，2 分录，3 单头与分录；未设置为 1。
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object value = getEMParameter(companyId, "expenseassumeshowtypes");
        // A set value is parsed as an int, so a non-numeric value throws NumberFormatException.
        return value == null ? 1 : Integer.parseInt(value.toString());
    }

    /**
     * 基础资料的名称，空对象为空串。
     */
    public static String getDynObjLocalName(DynamicObject dynamicObject) {
        // Both a null object and a null localized name give "".
        if (dynamicObject == null || dynamicObject.getLocaleString("name") == null) {
            return "";
        }
        return dynamicObject.getLocaleString("name").getLocaleValue();
    }

    /**
     * 是否星空模式（配置 xkmodetype 为 true）：收款单由本应用直接回写。
     */
    public static boolean isXkModeType() {
        return ErStdConfig.getBoolean("xkmodetype");
    }
}
