// Replacement for the framework layer: system status settings of organisations.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class SystemStatusCtrolHelper {

    private SystemStatusCtrolHelper() {
    }

    /** The standard currency set for the org, or null. */
    public static DynamicObject getStandardCurrency(long orgId) {
        throw new UnsupportedOperationException("SystemStatusCtrolHelper.getStandardCurrency not yet");
    }
}
