// Replacement for the framework layer: links between source bills and the bills made from them.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    public static DynamicObject getSourceBill(String targetEntity, Object targetBillId, String sourceEntity) {
        throw new UnsupportedOperationException("TmcBotpHelper.getSourceBill not yet");
    }

    public static Long[] getTargetBillIds(String srcEntity, Object srcBillId, String targetEntity) {
        throw new UnsupportedOperationException("TmcBotpHelper.getTargetBillIds not yet");
    }
}
