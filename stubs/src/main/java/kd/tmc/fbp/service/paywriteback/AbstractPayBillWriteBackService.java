// Replacement for the framework layer: base of the services a pay bill writes back through.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractPayBillWriteBackService {

    /**
     * Host entry: finds the source bill of the pay bill and hands it to the hook of the pay-bill
     * operation (save, submit, chargeback or delete).
     */
    public void writeBack(String operateKey, PayBillWriteBackParam param) {
        throw new UnsupportedOperationException("AbstractPayBillWriteBackService.writeBack not yet");
    }

    protected abstract void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);
}
