/*
 * Writes the state of a payment bill back onto its letter-of-guarantee source bill. The base class
 * calls one hook per payment-bill operation. Save and submit copy the payment bill number and
 * amount into the source bill's lock fields, while chargeback and delete reset them to a single
 * space and zero. Every hook then persists the source bill through updateSourcebill, which saves
 * it in a separate new transaction.
 */
package kd.tmc.gm.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class LetterGuaranteeWriteBackPayService extends AbstractPayBillWriteBackService {

    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        sourceBill.set("payeebillno", payBill.getPayBillNo());
        // The locked amount is the payment bill's full amount; it overwrites any earlier value
        // rather than adding to it.
        sourceBill.set("lockpayamt", payBill.getAmount());
        updateSourcebill(sourceBill);
    }

    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        sourceBill.set("payeebillno", payBill.getPayBillNo());
        sourceBill.set("lockpayamt", payBill.getAmount());
        updateSourcebill(sourceBill);
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // A single space, not null, is written as the cleared bill number.
        sourceBill.set("payeebillno"," ");
        sourceBill.set("lockpayamt",BigDecimal.ZERO);
        updateSourcebill(sourceBill);
    }

    @Override
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        sourceBill.set("payeebillno"," ");
        sourceBill.set("lockpayamt",BigDecimal.ZERO);
        updateSourcebill(sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // With no source id on the payment bill, the source is traced from the payment bill
        // through its conversion links; otherwise it is loaded directly by id.
        if (EmptyUtil.isEmpty(payBillInfo.getSourceBillId())) {
            return TmcBotpHelper.getSourceBill("cas_paybill", payBillInfo.getPayBillId(), "gm_letterofguarantee");
        } else {
            // Only these fields are loaded, so amount and currency must stay listed for the two
            // getters below.
            return TmcDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "gm_letterofguarantee", "billno,payeebillno,lockpayamt," +
                    "amount,currency");
        }
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // An unset currency makes this throw a NullPointerException.
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("amount");
    }

    // Saves the source bill in its own new transaction, rolling back on failure.
    private static void updateSourcebill(DynamicObject sourceBill){
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the close roll back instead of
                // commit, so a failed save leaves nothing behind.
                tx.markRollback();
                // The rethrow lets the calling write-back operation fail too.
                throw e;
            }
        }
    }

}
