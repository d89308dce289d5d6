// Replacement for the framework layer: use and return of credit limits by bills.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public final class CreditLimitServiceHelper {

    private CreditLimitServiceHelper() {
    }

    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.autoUseCreditLimit not yet");
    }

    public static void confirmCreditLimit(DynamicObject bill, DynamicObject applyBill, boolean isPreUse) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.confirmCreditLimit not yet");
    }

    public static void cancelCreditLimit(DynamicObject bill, DynamicObject applyBill, boolean isPreUse) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.cancelCreditLimit not yet");
    }

    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.returnCreditLimit not yet");
    }

    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId, boolean flag) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.returnCreditLimit not yet");
    }

    public static void cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.cancelReturnCreditLimit not yet");
    }

    /** The credit use record of the bill, or null when it has none. */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        throw new UnsupportedOperationException("CreditLimitServiceHelper.getCreditUseBill not yet");
    }
}
