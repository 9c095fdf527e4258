/*
 * Static helpers for uniqueness checks that work on config strings, batches and SQL placeholders.
 */
package kd.fi.er.common.uniquecheck;

import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;

/**
 * 单据唯一性检查的辅助方法：按单据类型取唯一字段、分批、拼接 IN 条件的参数占位符。
 */
public final class BizUniqueCheckHelper {

    private BizUniqueCheckHelper() {
    }

    /**
     * 配置 uniqueCheckFields 形如 "er_dailyapplybill:billno,er_tripreqbill:trdbizno"，取该单据类型的唯一字段；
     * 未配置该单据类型时为 null。
     */
    public static String getFieldByEntityType(String checkFields, String entityName) {
        // Pairs without exactly one colon are skipped and the first match wins; e.g.
        // "er_tripreqbill" yields "trdbizno". checkFields must be non-null.
        for (String pair : checkFields.split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2 && parts[0].trim().equals(entityName)) {
                return parts[1].trim();
            }
        }
        return null;
    }

    /**
     * 按每批至多 size 条分组。
     */
    public static <T> List<List<T>> splitBatchGroup(List<T> list, int size) {
        // Guava returns consecutive sublist views, and the last may be shorter: 5 items with size
        // 2 give 2, 2 and 1.
        return Lists.partition(list, size);
    }

    /**
     * 以与 values 等量的 "?" 替换 sql 中的 %s。
     */
    public static String convertSql(String sql, List<?> values) {
        // E.g. "id in (%s)" with three values gives "id in (?,?,?)"; any other percent sign in sql
        // must be written as %%.
        return String.format(sql, String.join(",", Collections.nCopies(values.size(), "?")));
    }
}
