// Stand-in for the host platform: a transaction on the shared connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;

    TXHandle() {
        try {
            Connection c = DB.connection();
            owner = c.getAutoCommit();
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Nested handles end nothing here, unlike platform requiresNew transactions, which commit
        // or roll back separately.
        if (!owner) {
            return;
        }
        try {
            Connection c = DB.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
