/*
 * Drives the guarantee contract list form through FormHost and its bill list control. Each test
 * saves contracts and guarantee uses, opens the list, selects rows and runs operations (billclose,
 * billunclose, change) or hyperlinks. It then checks the stored bizstatus, confirm prompts, list
 * reload counts and shown forms. The static helpers build contracts whose parties are TMC orgs and
 * audited uses, and the tests decide through these whether closing must ask first.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostBillList;
import kd.tmc.gm.formplugin.FormData;

/** The contract list: close and reopen, contracts reached through guarantor or guaranteed orgs, change. */
class GuaranteeContractListTest {

    private static final String GC = "gm_guaranteecontract";
    /**
     * A day in milliseconds; being long, days * DAY in ends is computed in long and cannot
     * overflow int.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Set by open, so every test must call open before using list or bills.
     */
    private FormHost list;
    private HostBillList bills;

    @BeforeEach
    void reset() {
        FormData.reset();
        // The user is granted the contract form only in ORG, which decides which contracts appear
        // in the list.
        FormData.grant(GC, FormData.ORG);
    }

    /**
     * A use with balance 500 at rate 1 makes billclose stop and ask; the first call reports
     * failure and leaves the contract doing. Answering Yes closes it and reloads the list (load
     * count 2), and billunclose reopens it and reloads once more (3).
     */
    @Test
    void outstandingBalanceAsksBeforeClosingAndTheListRefreshes() {
        Object id = contract("GC-1", FormData.ORG, 300L, 400L).getPkValue();
        use(id, FormData.CNY, "500", "1");
        open();
        bills.select(id);

        assertFalse(list.invokeOperation("billclose").isSuccess());
        assertEquals(1, list.getView().getConfirms().size());
        assertEquals("doing", bizStatus(id));

        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("closed", bizStatus(id));
        assertEquals(2, bills.getLoadCount());

        assertTrue(list.invokeOperation("billunclose").isSuccess());
        assertEquals("doing", bizStatus(id));
        assertEquals(3, bills.getLoadCount());
    }

    /**
     * ORG takes part in three contracts, as owner, as guarantor or as a guaranteed org, and each
     * is listed once; GC-OTHER has no ORG party and is not listed. A contract of another org opens
     * in view status, while the user's own opens with no status set.
     */
    @Test
    void contractsOfGuarantorOrGuaranteedOrgsOpenReadOnlyOnce() {
        Object own = contract("GC-OWN", FormData.ORG, 300L, 400L).getPkValue();
        // Guarantor in the user's org, reached twice by the flattened guaranteed-org rows.
        Object guarantor = contract("GC-G", 200L, FormData.ORG, 400L, 600L).getPkValue();
        Object guaranteed = contract("GC-D", 200L, 300L, FormData.ORG).getPkValue();
        contract("GC-OTHER", 200L, 300L, 400L);
        open();
        assertEquals(List.of(own, guarantor, guaranteed), bills.getRows());

        bills.hyperLinkClick("billno", guarantor);
        BillShowParameter shown = (BillShowParameter) list.getView().getShownForms().get(0);
        assertEquals(1, list.getView().getShownForms().size());
        assertEquals(guarantor, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(GC, shown.getFormId());
        assertEquals("GC-G", FormHost.open(shown).getModel().getValue("billno"));

        bills.hyperLinkClick("billno", own);
        shown = (BillShowParameter) list.getView().getShownForms().get(1);
        assertEquals(own, shown.getPkId());
        assertEquals(null, shown.getStatus());
    }

    /**
     * change opens gm_guaranteeapply with applytype change, the contract as guacontract and its
     * creditor text "Bank".
     */
    @Test
    void changeOpensTheApplicationFilledFromTheContract() {
        Object id = contract("GC-1", FormData.ORG, 300L, 400L).getPkValue();
        open();
        bills.select(id);
        assertTrue(list.invokeOperation("change").isSuccess());

        BillShowParameter shown = (BillShowParameter) list.getView().getShownForms().get(0);
        assertEquals("gm_guaranteeapply", shown.getFormId());
        FormHost apply = FormHost.open(shown);
        assertEquals("change", apply.getModel().getValue("applytype"));
        assertEquals(id, ((DynamicObject) apply.getModel().getValue("guacontract")).getPkValue());
        assertEquals("Bank", apply.getModel().getValue("creditortext"));
    }

    @Test
    void onlyABalanceInForceInTheContractCurrencyOrConvertedToNonZeroAsks() {
        // GC-S has 900 only on a credit-limit use and 0 on its loan use; GC-U owes 500 USD at rate
        // 0; GC-E's debt ended a day ago; these three close without a prompt. GC-C owes 500 CNY
        // whose end is a day ahead, so it asks even at rate 0, and answering No keeps it doing.
        Object settled = contract("GC-S", FormData.ORG, 300L, 400L).getPkValue();
        FormData.save("gm_guaranteeuse", "gcontract", settled, "billstatus", "C", "gsrcbilltype", "cfm_creditlimit",
                "gdebtcurrency", FormData.CNY, "gdebtbalance", new BigDecimal("900"), "gexchrate", BigDecimal.ONE);
        use(settled, FormData.CNY, "0", "1");
        Object sameNoRate = contract("GC-C", FormData.ORG, 300L, 400L).getPkValue();
        ends(use(sameNoRate, FormData.CNY, "500", "0"), 1);
        Object foreignNoRate = contract("GC-U", FormData.ORG, 300L, 400L).getPkValue();
        use(foreignNoRate, FormData.USD, "500", "0");
        Object expired = contract("GC-E", FormData.ORG, 300L, 400L).getPkValue();
        ends(use(expired, FormData.CNY, "500", "1"), -1);
        open();

        bills.select(settled);
        assertTrue(list.invokeOperation("billclose").isSuccess());
        bills.select(foreignNoRate);
        assertTrue(list.invokeOperation("billclose").isSuccess());
        bills.select(expired);
        assertTrue(list.invokeOperation("billclose").isSuccess());
        assertEquals(0, list.getView().getConfirms().size());

        bills.select(sameNoRate);
        list.invokeOperation("billclose");
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(1, list.getView().getConfirms().size());
        assertEquals(List.of("closed", "doing", "closed", "closed"), List.of(bizStatus(settled), bizStatus(sameNoRate),
                bizStatus(foreignNoRate), bizStatus(expired)));
    }

    /**
     * An already closed contract fails billclose with a message and no reload, so the load count
     * stays 1; with nothing selected, change and billclose both fail and show no form.
     */
    @Test
    void closedContractOrNoSelectionRunsNothing() {
        Object id = contract("GC-1", FormData.ORG, 300L, 400L).getPkValue();
        DynamicObject closed = DataStore.load(GC, id);
        closed.set("bizstatus", "closed");
        FormData.save(closed);
        open();

        bills.select(id);
        assertEquals("担保合同已关闭，不允许关闭。", list.invokeOperation("billclose").getMessages().get(0).text());
        assertEquals(1, bills.getLoadCount());

        bills.select();
        assertFalse(list.invokeOperation("change").isSuccess());
        assertFalse(list.invokeOperation("billclose").isSuccess());
        assertEquals(0, list.getView().getShownForms().size());
    }

    /**
     * Tests call it only after saving their bills.
     */
    private void open() {
        list = FormHost.openNew("gm_guaranteecontractlist");
        bills = list.getView().getControl("billlistap");
    }

    /**
     * Reads bizstatus from the stored bill, not from the list rows.
     */
    static String bizStatus(Object id) {
        return DataStore.load(GC, id).getString("bizstatus");
    }

    /** An audited contract of the org, "doing", with TMC-org parties. */
    static DynamicObject contract(String billNo, long org, long guarantor, long... guaranteed) {
        DynamicObject bill = FormData.bill(GC, billNo, guarantor, "tmc_org", guaranteed);
        FormData.set(bill, "bizstatus", "doing", "org", org);
        return FormData.save(bill);
    }

    /** An audited guarantee use of the contract with that debt balance and rate. */
    static DynamicObject use(Object contractId, long currency, String balance, String rate) {
        // The source type is cfm_loanbill; the rate is a string so tests can pass "0".
        return FormData.save("gm_guaranteeuse", "gcontract", contractId, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gdebtcurrency", currency, "gdebtbalance", new BigDecimal(balance), "gexchrate", new BigDecimal(rate));
    }

    /** Stores the use with its debt ending that many days from now. */
    private static void ends(DynamicObject use, int days) {
        // A negative day count gives an end date in the past.
        use.set("gdebtenddate", new Date(System.currentTimeMillis() + days * DAY));
        FormData.save(use);
    }
}
