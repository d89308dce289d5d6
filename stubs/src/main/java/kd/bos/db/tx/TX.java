// Stand-in for the host platform: transactions.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("TX.requiresNew not yet");
    }
}
