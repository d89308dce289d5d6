// Replacement for the framework layer: guarantee use records (gm_guaranteeuse) of business bills.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

public final class GuaranteeUseHelper {

    private GuaranteeUseHelper() {
    }

    public static void saveGuaranteeUse(List<GuaranteeUseBean> beans) {
        throw new UnsupportedOperationException("GuaranteeUseHelper.saveGuaranteeUse not yet");
    }

    public static void deleteGuaranteeUse(List<Long> bizBillIds) {
        throw new UnsupportedOperationException("GuaranteeUseHelper.deleteGuaranteeUse not yet");
    }

    public static void genContractUseInfo(DynamicObject bill) {
        throw new UnsupportedOperationException("GuaranteeUseHelper.genContractUseInfo not yet");
    }

    /** The property of the entity that plays the business role (e.g. "debtor"), or null. */
    public static String getBizPropName(String entityName, String bizKey) {
        throw new UnsupportedOperationException("GuaranteeUseHelper.getBizPropName not yet");
    }

    public static DynamicObject[] removeExpireData(DynamicObject[] useBills) {
        throw new UnsupportedOperationException("GuaranteeUseHelper.removeExpireData not yet");
    }
}
