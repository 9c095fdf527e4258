/*
 * Stand-in for the platform's permission service: a user's permission items per application and
 * entity, kept as rows of the entity perm_userperm in the data file ({"user", "app", "entity",
 * "permitem", "org"}; a row with no org grants every organisation).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** The organisations of the view in which the user holds the permission item. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_userperm", "org", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            if (row.getLong("org") == 0L) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
