// Stand-in for the host platform: an open transaction.
package kd.bos.db.tx;

import kd.bos.host.HostDatabase;

public class TXHandle implements AutoCloseable {

    private final HostDatabase.Transaction transaction;

    TXHandle(HostDatabase.Transaction transaction) {
        this.transaction = transaction;
    }

    /** close() then rolls back instead of committing. */
    public void markRollback() {
        transaction.markRollback();
    }

    @Override
    public void close() {
        HostDatabase.end(transaction);
    }
}
