/*
 * Stand-in for the platform's background task service. The host is one process on one database
 * connection, so a task runs at once on the calling thread, under the request context it was given;
 * the caller's context is put back afterwards. A failing task is logged, as a pool would.
 */
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadService {

    private static final Log LOG = LogFactory.getLog(ThreadService.class);

    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + type + " failed", e);
        } finally {
            RequestContext.set(caller);
        }
    }
}
