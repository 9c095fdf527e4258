/*
 * Looks up a company's world config row. hasConfig and getConfigBO each run the same query.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

/**
 * 世界版本配置：按公司保存于 er_worldconfig
 */
public final class ErWorldConfig {

    private ErWorldConfig() {
    }

    public static boolean hasConfig(Long companyId) {
        return load(companyId) != null;
    }

    public static WorldConfigBo getConfigBO(Long companyId) {
        DynamicObject config = load(companyId);
        // A company without a row gets null, not an empty object.
        return config == null ? null : new WorldConfigBo(config);
    }

    private static DynamicObject load(Long companyId) {
        return QueryServiceHelper.queryOne("er_worldconfig", "company,enablewhtax,whdetailtype",
                new QFilter[]{new QFilter("company", "=", companyId)});
    }
}
