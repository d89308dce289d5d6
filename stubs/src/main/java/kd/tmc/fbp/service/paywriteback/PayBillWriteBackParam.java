// Replacement for the framework layer: what a pay bill writes back to its source bill.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

public class PayBillWriteBackParam {

    private PayBillInfo payBill;

    public PayBillInfo getPayBill() {
        return payBill;
    }

    // Host side: the pay-bill operation fills the parameter.
    public void setPayBill(PayBillInfo payBill) {
        this.payBill = payBill;
    }

    public static class PayBillInfo {

        private Long payBillId;
        private String payBillNo;
        private BigDecimal amount;
        private Long sourceBillId;

        public Long getPayBillId() {
            return payBillId;
        }

        public void setPayBillId(Long payBillId) {
            this.payBillId = payBillId;
        }

        public String getPayBillNo() {
            return payBillNo;
        }

        public void setPayBillNo(String payBillNo) {
            this.payBillNo = payBillNo;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }
    }
}
