/*
 * Checks the debt and credit-limit grids of a stored guarantee contract, which the form builds on
 * opening from the guarantee use bills that point at the contract. One test saves a contract, a
 * loan contract, a credit limit and five uses with different statuses, currencies, rates and end
 * dates. It then asserts the grid rows, the duty totals and that the form is left unchanged.
 * Finally it follows the grid links to the source bills, including one whose source was deleted.
 */
package kd.tmc.gm.formplugin.contract;

import static kd.tmc.gm.formplugin.FormData.assertAmount;
import static kd.tmc.gm.formplugin.FormData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.gm.formplugin.FormData;

/** What a contract is used by: debt and credit-limit grids rebuilt from its audited use bills. */
class GuaranteeContractUseEditTest {

    @BeforeEach
    void reset() {
        FormData.reset();
        // The contract form is granted in ORG, the org of the contract saved below.
        FormData.grant("gm_guaranteecontract", FormData.ORG);
    }

    @Test
    void gridsFilledFromUseBillsAndLinksOpenTheSource() {
        // One guarantor row at 40% and an empty credit-limit row, which the opened form replaces
        // with the rows it derives.
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        FormData.set(contract, "billno", "GC-1", "billstatus", "C", "org", FormData.ORG, "currency", FormData.CNY,
                "amount", new BigDecimal("1000"), "iscrossguarantee", false, "isneedreg", false);
        FormData.row(contract, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", 300L,
                "a_gratio", new BigDecimal("40"));
        FormData.row(contract, "creditlimit_entity");
        FormData.save(contract);
        Object loan = FormData.save("cfm_loancontractbill", "renewalexpiredate", date(2031, 6, 30)).getPkValue();
        Object limit = FormData.save("cfm_creditlimit", "currency", FormData.CNY, "totalamt", new BigDecimal("9000"),
                "avaramt", new BigDecimal("4000")).getPkValue();
        // Five uses: CNY 300 and USD 200 at rate 0.5 on the loan, CNY 700 on the credit limit, CNY
        // 50 ending 2020-01-01, and one with billstatus B.
        use(contract, "C", "cfm_loancontractbill", loan, FormData.CNY, "300", "1", "100", date(2030, 12, 31));
        use(contract, "C", "cfm_loancontractbill", loan, FormData.USD, "200", "0.5", "0", date(2030, 12, 31));
        use(contract, "C", "cfm_creditlimit", limit, FormData.CNY, "700", "1", "100", null);
        use(contract, "C", "cfm_loancontractbill", loan, FormData.CNY, "50", "1", "100", date(2020, 1, 1));
        use(contract, "B", "cfm_loancontractbill", loan, FormData.CNY, "80", "1", "100", null);

        FormHost form = FormHost.openBill("gm_guaranteecontract", contract.getPkValue());
        HostModel model = form.getModel();
        // Only two debt rows result; row 0 takes its end date 2031-06-30 from the loan's renewal
        // expiry date and row 1 has balance 100, which is 200 × 0.5, with gstatus C.
        assertEquals(2, model.getEntryRowCount("guaranteedebt_entry"));
        assertEquals(date(2031, 6, 30), model.getValue("gdebtenddate", 0));
        assertEquals("A", model.getValue("gstatus", 0));
        assertAmount("100", model.getValue("gdebtbalance", 1));
        assertEquals("C", model.getValue("gstatus", 1));
        // dutyamount 400 is 300 + 200 × 0.5; the only credit-limit row takes the limit's avaramt
        // of 4000.
        assertAmount("400", model.getValue("dutyamount"));
        assertEquals(1, model.getEntryRowCount("creditlimit_entity"));
        assertEquals(limit, ((DynamicObject) model.getValue("creditlimitno", 0)).getPkValue());
        assertAmount("4000", model.getValue("creditlimitavaamt", 0));
        // Duty amounts of the guarantor rows follow the audited uses outside credit limits: 40% of 450.
        assertAmount("180.00", model.getValue("a_gdutyamount", 0));
        assertFalse(model.getDataChanged());

        // A debt row link opens its source bill by gsrcbilltype and gsrcbillid, and the
        // credit-limit link opens a base-data form.
        form.hyperLinkClick("gsrcbillno", 0);
        BillShowParameter source = (BillShowParameter) form.getView().getShownForms().get(0);
        assertEquals("cfm_loancontractbill", source.getFormId());
        assertEquals(loan, source.getPkId());
        form.hyperLinkClick("creditlimitno", 0);
        assertTrue(form.getView().getShownForms().get(1) instanceof BaseShowParameter);
        // Once the loan is deleted the link only raises a tip and opens no further form, so two
        // forms stay shown.
        DataStore.delete("cfm_loancontractbill", loan);
        form.hyperLinkClick("gsrcbillno", 1);
        assertEquals("数据已不存在，请检查！", form.getView().getTips().get(0));
        assertEquals(2, form.getView().getShownForms().size());
    }

    /**
     * Saves a use with debt amount 1000 and a source number built as type-id; balance, rate and
     * ratio are strings turned into BigDecimal.
     */
    private static void use(DynamicObject contract, String status, String srcType, Object srcId, Object currency,
            String balance, String rate, String ratio, java.util.Date end) {
        FormData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", status, "gsrcbilltype", srcType,
                "gsrcbillid", srcId, "gsrcbillno", srcType + "-" + srcId, "gdebtcurrency", currency,
                "gdebtamount", new BigDecimal("1000"), "gdebtbalance", new BigDecimal(balance),
                "gexchrate", new BigDecimal(rate), "gratio", new BigDecimal(ratio), "gdebtenddate", end);
    }
}
