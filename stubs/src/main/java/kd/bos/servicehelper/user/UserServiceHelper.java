/*
 * Stand-in for the platform's user service over the bos_user rows of the store; a user's
 * departments are its "entryentity" rows ({"dpt": {"id", "number", ...}, "ispartjob"}).
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The user's main department (not a part-time job), 0 when none. */
    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("ispartjob")) {
                    return row.getLong("dpt.id");
                }
            }
        }
        return 0L;
    }
}
