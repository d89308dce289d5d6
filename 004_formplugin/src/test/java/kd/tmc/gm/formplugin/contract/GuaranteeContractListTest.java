package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.gm.formplugin.FormData;

/** The contract list: close and reopen, contracts reached through guarantor or guaranteed orgs, change. */
class GuaranteeContractListTest {

    private static final String GC = "gm_guaranteecontract";
    private static final long USD = 8L;

    private FormHost list;
    private HostBillList bills;

    @BeforeEach
    void reset() {
        FormData.reset();
        FormData.save("bd_currency", "id", USD, "name", "USD", "amtprecision", 2);
        FormData.grant(GC, FormData.ORG);
    }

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
        assertEquals(GC, FormHost.open(shown).getModel().getDataEntityType().getName());

        bills.hyperLinkClick("billno", own);
        shown = (BillShowParameter) list.getView().getShownForms().get(1);
        assertEquals(own, shown.getPkId());
        assertEquals(null, shown.getStatus());
    }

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
    void onlyABalanceInTheContractCurrencyOrConvertedToNonZeroAsks() {
        Object settled = contract("GC-S", FormData.ORG, 300L, 400L).getPkValue();
        FormData.save("gm_guaranteeuse", "gcontract", settled, "billstatus", "C", "gsrcbilltype", "cfm_creditlimit",
                "gdebtcurrency", FormData.CNY, "gdebtbalance", new BigDecimal("900"), "gexchrate", BigDecimal.ONE);
        use(settled, FormData.CNY, "0", "1");
        Object sameNoRate = contract("GC-C", FormData.ORG, 300L, 400L).getPkValue();
        use(sameNoRate, FormData.CNY, "500", "0");
        Object foreignNoRate = contract("GC-U", FormData.ORG, 300L, 400L).getPkValue();
        use(foreignNoRate, USD, "500", "0");
        open();

        bills.select(settled);
        assertTrue(list.invokeOperation("billclose").isSuccess());
        bills.select(foreignNoRate);
        assertTrue(list.invokeOperation("billclose").isSuccess());
        assertEquals(0, list.getView().getConfirms().size());

        bills.select(sameNoRate);
        list.invokeOperation("billclose");
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(1, list.getView().getConfirms().size());
        assertEquals(List.of("closed", "doing", "closed"), List.of(bizStatus(settled), bizStatus(sameNoRate),
                bizStatus(foreignNoRate)));
    }

    @Test
    void closedContractOrNoSelectionRunsNothing() {
        Object id = contract("GC-1", FormData.ORG, 300L, 400L).getPkValue();
        DynamicObject closed = DataStore.load(GC, id);
        closed.set("bizstatus", "closed");
        SaveServiceHelper.save(new DynamicObject[]{closed});
        open();

        bills.select(id);
        assertEquals("担保合同已关闭，不允许关闭。", list.invokeOperation("billclose").getMessages().get(0).text());
        assertEquals(1, bills.getLoadCount());

        bills.select();
        assertFalse(list.invokeOperation("change").isSuccess());
        assertFalse(list.invokeOperation("billclose").isSuccess());
        assertEquals(0, list.getView().getShownForms().size());
    }

    private void open() {
        list = FormHost.openNew("gm_guaranteecontractlist");
        bills = list.getView().getControl("billlistap");
    }

    static String bizStatus(Object id) {
        return DataStore.load(GC, id).getString("bizstatus");
    }

    /** An audited contract in CNY, "doing", with one TMC-org guarantor and TMC-org guaranteed parties. */
    static DynamicObject contract(String billNo, long org, long guarantor, long... guaranteed) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(GC);
        FormData.set(bill, "billno", billNo, "billstatus", "C", "bizstatus", "doing", "org", org,
                "currency", FormData.CNY, "amount", new BigDecimal("1000"), "creditortype", "tmc_bank",
                "creditor", 500L, "creditortext", "Bank", "guaranteeway", "ensure",
                "begindate", FormData.date(2024, 1, 1), "enddate", FormData.date(2025, 1, 1),
                "isneedreg", false, "isexceedstock", false, "iscrossguarantee", false);
        FormData.row(bill, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", guarantor,
                "a_guaranteeorgtext", "Org " + guarantor, "a_gratio", new BigDecimal("100"),
                "a_gamount", new BigDecimal("1000"));
        for (long org2 : guaranteed) {
            FormData.row(bill, "entry_guaranteedorg", "b_reguaranteetype", "tmc_org", "b_guaranteedorg", org2,
                    "b_guaranteedorgtext", "Org " + org2, "b_gratio", new BigDecimal("100"),
                    "b_gamount", new BigDecimal("1000"));
        }
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
    }

    /** An audited guarantee use of the contract with that debt balance and rate. */
    static void use(Object contractId, long currency, String balance, String rate) {
        FormData.save("gm_guaranteeuse", "gcontract", contractId, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gdebtcurrency", currency, "gdebtbalance", new BigDecimal(balance), "gexchrate", new BigDecimal(rate));
    }
}
