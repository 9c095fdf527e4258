/*
 * Reads a company's billing pool configs. The query filters er_billingpoolconfig by org, orders by
 * id and wraps each row's rangofsync in a model. A company with no rows gets an empty list.
 */
package kd.fi.er.business.billingpool.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * 账单池配置（er_billingpoolconfig：org、rangofsync），每家公司可有多行，按 id 排序
 */
public final class BillingPoolConfigUtils {

    private BillingPoolConfigUtils() {
    }

    public static List<BillingPoolConfigModel> queryPoolConfigs(Long companyId) {
        return QueryServiceHelper.query("er_billingpoolconfig", "rangofsync", new QFilter[]{new QFilter("org", "=", companyId)}, "id")
                .stream().map(row -> new BillingPoolConfigModel(row.getString("rangofsync"))).collect(Collectors.toList());
    }
}
