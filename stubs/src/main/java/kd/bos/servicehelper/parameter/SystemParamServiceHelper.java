/*
 * Stand-in for the platform's system parameter service: an application's parameters per
 * organisation, kept as rows of the entity bos_sysparameter in the data file
 * ({"app": "er", "org": 100, "key": "...", "value": ...}; a row with no org serves every org).
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The parameter's value for the organisation, or null when none is set. */
    public static Object loadAppParameterFromCache(String appId, Long orgId, String paramKey) {
        Object fallback = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_sysparameter", "app,org,key,value", null)) {
            if (appId.equals(row.getString("app")) && paramKey.equals(row.getString("key"))) {
                long org = Values.toLong(row.get("org"));
                if (orgId != null && org == orgId) {
                    return row.get("value");
                }
                if (org == 0L) {
                    fallback = row.get("value");
                }
            }
        }
        return fallback;
    }
}
