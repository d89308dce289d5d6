// Replacement for the framework layer: per-bill operation locks.
package kd.tmc.fbp.common.helper;

public final class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    public static boolean request(String billId, String entityName, String operation) {
        throw new UnsupportedOperationException("MutexServiceHelper.request not yet");
    }

    public static boolean release(String billId, String entityName, String operation) {
        throw new UnsupportedOperationException("MutexServiceHelper.release not yet");
    }
}
