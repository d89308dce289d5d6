// Stand-in for the host platform: transactions.
package kd.bos.db.tx;

import kd.bos.host.HostDatabase;

public class TX {

    private TX() {
    }

    /** A new transaction for the DB statements of this thread until it is closed. */
    public static TXHandle requiresNew() {
        return new TXHandle(HostDatabase.begin());
    }
}
