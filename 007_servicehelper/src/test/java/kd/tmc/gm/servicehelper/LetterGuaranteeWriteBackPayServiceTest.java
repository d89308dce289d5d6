/*
 * Exercises the pay-bill write-back service registered as letterGuaPayService. After each
 * operation it checks what a letter of guarantee stores as payee bill number and locked pay
 * amount. A pay bill without a source id reaches its letter through a botp_billtracker row linking
 * the two, while one with a source id reaches the letter of that id directly. Save and submit
 * write the pay bill's number and amount onto the letter; chargeback and delete set them back to a
 * single space and zero.
 */
package kd.tmc.gm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

class LetterGuaranteeWriteBackPayServiceTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void payBillOperationsWriteBackToTheLetter() {
        DynamicObject currency = save("bd_currency", "name", "CNY");
        DynamicObject linkedLetter = save("gm_letterofguarantee", "billno", "LG-1");
        // The second letter gets currency, amount and status C and is saved over its first save;
        // the final assertion checks that status C survives the write-backs.
        DynamicObject directLetter = save("gm_letterofguarantee", "billno", "LG-2");
        directLetter.set("currency", currency);
        directLetter.set("amount", new BigDecimal("500"));
        directLetter.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{directLetter});
        DynamicObject payBill = save("cas_paybill", "billno", "PB-1");
        // Links the first letter as source to the pay bill as target; nothing links the second
        // letter.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
        link.set("sourceentity", "gm_letterofguarantee");
        link.set("sourceid", linkedLetter.getPkValue());
        link.set("targetentity", "cas_paybill");
        link.set("targetid", payBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{link});
        AbstractPayBillWriteBackService service = (AbstractPayBillWriteBackService) ServiceFactory.getService("letterGuaPayService");

        // No source id on the pay bill: the letter is found through the stored link.
        PayBillWriteBackParam byLink = param((Long) payBill.getPkValue(), "PB-1", "120", null);
        service.writeBack("save", byLink);
        assertLetter(linkedLetter, "PB-1", "120");
        service.writeBack("chargeback", byLink);
        assertLetter(linkedLetter, " ", "0");

        // Pay bill id 99 was never saved and has no link, so the letter can only be found through
        // the source id.
        PayBillWriteBackParam bySourceId = param(99L, "PB-2", "80", (Long) directLetter.getPkValue());
        service.writeBack("submit", bySourceId);
        assertLetter(directLetter, "PB-2", "80");
        // The linked letter stays cleared, so a write-back by source id touches only the letter it
        // names.
        assertLetter(linkedLetter, " ", "0");
        service.writeBack("delete", bySourceId);
        assertLetter(directLetter, " ", "0");
        // The bill was loaded with a few fields only; writing back keeps the others.
        assertEquals("C", QueryServiceHelper.queryOne("gm_letterofguarantee", "billstatus",
                new QFilter("id", "=", directLetter.getPkValue()).toArray()).getString("billstatus"));
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /**
     * Fills only the pay bill's id, number, amount and source id; the amount string becomes a
     * BigDecimal, so "120" has scale 0.
     */
    private static PayBillWriteBackParam param(Long payBillId, String payBillNo, String amount, Long sourceBillId) {
        PayBillWriteBackParam.PayBillInfo info = new PayBillWriteBackParam.PayBillInfo();
        info.setPayBillId(payBillId);
        info.setPayBillNo(payBillNo);
        info.setAmount(new BigDecimal(amount));
        info.setSourceBillId(sourceBillId);
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.setPayBill(info);
        return param;
    }

    private static void assertLetter(DynamicObject letter, String payeeBillNo, String lockPayAmt) {
        DynamicObject stored = QueryServiceHelper.queryOne("gm_letterofguarantee", "payeebillno,lockpayamt",
                new QFilter("id", "=", letter.getPkValue()).toArray());
        assertEquals(payeeBillNo, stored.getString("payeebillno"));
        // Amounts are compared with compareTo, so a stored 0.00 matches "0" whatever its scale.
        assertEquals(0, new BigDecimal(lockPayAmt).compareTo(stored.getBigDecimal("lockpayamt")));
    }
}
