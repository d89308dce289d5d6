// Replacement for the framework layer: per-bill operation locks.
package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private MutexServiceHelper() {
    }

    /** Takes the lock of the bill for the operation; false at once when it is held. */
    public static boolean request(String billId, String entityName, String operation) {
        return HELD.add(key(billId, entityName, operation));
    }

    /** Frees the lock; false when it was not held. */
    public static boolean release(String billId, String entityName, String operation) {
        return HELD.remove(key(billId, entityName, operation));
    }

    private static String key(String billId, String entityName, String operation) {
        return entityName + "/" + billId + "/" + operation;
    }
}
