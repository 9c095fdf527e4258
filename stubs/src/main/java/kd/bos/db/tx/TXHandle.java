/*
 * Stand-in for the platform's transaction handle: what the block wrote to the store and the
 * database is undone on close when markRollback() was called.
 */
package kd.bos.db.tx;

import java.sql.Savepoint;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, Map<String, Object>>> snapshot = Store.get().snapshot();
    private final boolean outermost;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        boolean auto;
        try {
            auto = DB.connection().getAutoCommit();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        outermost = auto;
        savepoint = DB.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
            DB.rollback(savepoint);
        }
        if (outermost) {
            DB.commit();
        }
    }
}
