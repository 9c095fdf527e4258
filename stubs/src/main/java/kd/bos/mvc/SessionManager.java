/*
 * Stand-in for the platform's web session manager: the pages still open in the user's session,
 * kept as rows {"pageid": ...} of the entity bos_session_view in the data file.
 */
package kd.bos.mvc;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SessionManager {

    public static SessionManager getCurrent() {
        return new SessionManager();
    }

    public boolean existView(String pageId) {
        return QueryServiceHelper.exists("bos_session_view", new QFilter[]{new QFilter("pageid", "=", pageId)});
    }
}
