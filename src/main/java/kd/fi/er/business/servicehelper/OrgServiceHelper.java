/*
 * Returns an organization together with all of its subordinate organizations, as a set of ids.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织服务
 */
public final class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /**
     * 组织及其全部下级组织（行政组织视图）。
     */
    public static Set<Long> getAllSubOrgWithExcludePattern(Long orgId) {
        // The list from OrgUnitServiceHelper is copied into a new HashSet, which drops duplicates
        // and gives the caller a set it can change.
        return new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(1L, List.of(orgId), true));
    }
}
