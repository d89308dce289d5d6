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
        DynamicObject sourceBill = getSourceBill(param.getPayBill());
        // A pay bill not made from a bill of this service has nothing to write back.
        if (sourceBill == null) {
            return;
        }
        switch (operateKey) {
            case "save" -> doSaveExecute(param, sourceBill);
            case "submit" -> doSubmitExecute(param, sourceBill);
            case "chargeback" -> doChargebackExecute(param, sourceBill);
            case "delete" -> doDeleteExecute(param, sourceBill);
            default -> throw new IllegalArgumentException(
                    "AbstractPayBillWriteBackService.writeBack: no write-back for operation " + operateKey);
        }
    }

    protected abstract void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);
}
