// Replacement for the framework layer: change history of bills (snapshots kept per change).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class BillChangeHistoryHelper {

    private BillChangeHistoryHelper() {
    }

    public static void addChangeHistory(Long billId, String entityName, String billNo, String remark,
            String changeType, DynamicObject snapshot) {
        throw new UnsupportedOperationException("BillChangeHistoryHelper.addChangeHistory not yet");
    }

    /** The latest history record of the bill, or null when it has none. */
    public static DynamicObject getLastChangeHistory(Long billId, String entityName) {
        throw new UnsupportedOperationException("BillChangeHistoryHelper.getLastChangeHistory not yet");
    }

    /** The bill snapshot held by a history record. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        throw new UnsupportedOperationException("BillChangeHistoryHelper.deserializeBillInfo not yet");
    }
}
