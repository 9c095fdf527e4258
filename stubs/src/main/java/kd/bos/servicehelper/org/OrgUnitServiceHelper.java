/*
 * Stand-in for the platform's organisation service over the bos_org rows of the store: one tree
 * by each row's "parent" key; a row with "iscompany" true is a company.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The company the organisation belongs to (itself or its nearest company above), id, number and name; null when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getLong("parent") == 0L ? null : BusinessDataServiceHelper.loadSingle(org.getLong("parent"), "bos_org");
        }
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getPkValue());
        company.put("number", org.getString("number"));
        company.put("name", org.getString("name"));
        return company;
    }

    /** The organisations below the given ones in the tree, with them when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>(orgIds);
        for (int i = 0; i < found.size(); i++) {
            for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", null)) {
                if (org.getLong("parent") == found.get(i) && !found.contains(org.getLong("id"))) {
                    found.add(org.getLong("id"));
                }
            }
        }
        if (!includeSelf) {
            found.subList(0, orgIds.size()).clear();
        }
        return found;
    }
}
