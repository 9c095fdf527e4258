/*
 * Lists the cost companies that may be picked for a cost department by asking the org service for
 * that department's company.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 费用核算组织工具
 */
public final class ErOrgUtils {

    private ErOrgUtils() {
    }

    /**
     * 费用承担部门可选的费用承担公司编码：部门所属公司；部门为空时不限（空列表）。
     */
    public static List<Object> getCostCompanySelectable(Long costDeptId, Long companyId) {
        List<Object> numbers = new ArrayList<>();
        // The list holds at most one company number and is empty when the service returns no
        // company.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(costDeptId);
        if (company != null) {
            numbers.add(company.get("number"));
        }
        return numbers;
    }
}
