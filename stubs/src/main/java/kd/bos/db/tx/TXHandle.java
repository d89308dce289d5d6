// Stand-in for the host platform: an open transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        throw new UnsupportedOperationException("TXHandle.markRollback not yet");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("TXHandle.close not yet");
    }
}
