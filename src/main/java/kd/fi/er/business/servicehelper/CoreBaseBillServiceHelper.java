/*
 * Looks up the accounting organization of an org.
 */
package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 费用单据公共服务
 */
public final class CoreBaseBillServiceHelper {

    private CoreBaseBillServiceHelper() {
    }

    /**
     * 组织的核算组织（所属公司），没有时为 0。
     */
    public static Long getAccountOrgId(boolean fromCache, Long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
        // No company gives 0, unlike getCompanyIdByUserId, which returns null.
        return company == null ? 0L : (Long) company.get("id");
    }
}
