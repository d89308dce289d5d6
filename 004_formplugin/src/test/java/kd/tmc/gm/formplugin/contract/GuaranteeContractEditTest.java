/*
 * Exercises the guarantee contract edit form through FormHost: each test opens a new or stored
 * gm_guaranteecontract bill, sets fields, adds or deletes rows and clicks controls, then asserts
 * model values, view state and the tips the form raised. The tests cover guarantor and guaranteed
 * percentages and amounts, the ensure, pledge and quota pickers, links to source bills, tab
 * switching and date limits. Fixtures are saved through FormData before the form opens. The
 * private helpers build pledge and quota bills and check the bills the view shows.
 */
package kd.tmc.gm.formplugin.contract;

import static kd.tmc.gm.formplugin.FormData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.gm.formplugin.FormData;

/** The guarantee contract form: parties, pledges, quotas and the contract's own extras. */
class GuaranteeContractEditTest {

    /**
     * Form id used both to open new contract forms and to build and load stored ones.
     */
    private static final String GC = "gm_guaranteecontract";

    /**
     * Runs before every test; the exact list contents asserted below, such as exactly two pledges
     * offered, assume no bill saved by an earlier test is still visible.
     */
    @BeforeEach
    void reset() {
        FormData.reset();
    }

    @Test
    void partiesAndAmountsKeptInStep() {
        // The new bill starts in CNY before anything is set; the amount 500000 is the base for
        // every percentage in this test.
        FormHost form = FormHost.openNew(GC);
        HostModel model = form.getModel();
        assertEquals(FormData.CNY, ((DynamicObject) model.getValue("currency")).getPkValue());
        form.setValue("amount", new BigDecimal("500000"));

        // A new guarantor row starts at ratio 100, so its amount is the full 500000; setting ratio
        // 25 then gives 500000 × 25 / 100 = 125000.00, kept at two decimals.
        int row = form.addRow("entry_guaranteeorg");
        assertAmount("100", model.getValue("a_gratio", row));
        assertAmount("500000", model.getValue("a_gamount", row));
        // Choosing bos_org as the type fills in FormData.ORG and its name "Org A" with no separate
        // pick.
        form.setValue("a_guaranteetype", "bos_org", row);
        assertEquals(FormData.ORG, model.getValue("a_guaranteeorg", row));
        assertEquals("Org A", model.getValue("a_guaranteeorgtext", row));
        form.setValue("a_gratio", new BigDecimal("25"), row);
        assertAmount("125000.00", model.getValue("a_gamount", row));

        // A second own-org guarantor is refused.
        int second = form.addRow("entry_guaranteeorg");
        // setValue returns false when the plugin refuses the change; the type goes back to the
        // empty string and the refusal is the first tip.
        assertFalse(form.setValue("a_guaranteetype", "bos_org", second));
        assertEquals("", model.getValue("a_guaranteetype", second));
        assertEquals("担保人信息只能选择一个本组织。", form.getView().getTips().get(0));

        // The last guaranteed row takes what the others leave of 100%.
        form.addRow("entry_guaranteedorg");
        // Right after the second guaranteed row is added it has ratio 0; setting row 0 to 60%
        // makes the last row 100 − 60 = 40%, with amounts 300000.00 and 200000.00 out of 500000.
        form.addRow("entry_guaranteedorg");
        assertAmount("0", model.getValue("b_gratio", 1));
        form.setValue("b_gratio", new BigDecimal("60"), 0);
        assertAmount("300000.00", model.getValue("b_gamount", 0));
        assertAmount("40", model.getValue("b_gratio", 1));
        assertAmount("200000.00", model.getValue("b_gamount", 1));

        // Row buttons act on the entry of the active tab, and new rows take the first guarantor.
        form.setValue("guaranteeway", "ensure");
        // Choosing ensure selects and shows the ensure tab; the toolbar's addentry runs
        // ensurenewentry, and the new row gets type tmc_org with the first guarantor's org and
        // name.
        assertEquals("tabensure", form.getView().<Tab>getControl("tabap").getCurrentTab());
        assertTrue(form.getView().getVisible("tabensure"));
        assertTrue(form.itemClick("advcontoolbarap", "addentry"));
        assertEquals("ensurenewentry", form.getView().getInvokedOperations().get(0).operateKey());
        assertEquals("tmc_org", model.getValue("e_type", 0));
        assertEquals(FormData.ORG, model.getValue("e_ensure", 0));
        assertEquals("Org A", model.getValue("e_ensuretext", 0));

        // Another way fills only the rows still without a type.
        form.setValue("e_type", "tmc_bank", 0);
        // Row 0 was set to tmc_bank by hand and row 1 is added blank; adding margin to the ways
        // leaves row 0 unchanged and fills only row 1 with tmc_org.
        form.addRow("ensureentity");
        form.setValue("guaranteeway", "ensure,margin");
        assertEquals(List.of("tmc_bank", "tmc_org"), List.of(model.getValue("e_type", 0), model.getValue("e_type", 1)));
    }

    /**
     * Of the four pledge bills only P1 and P2 are offered: P3 differs from P2 only in its
     * attribute (pledge, not mortgage), and P4 differs from P1 only in its right person (555
     * instead of ORG) under the org range.
     */
    @Test
    void pledgesPickedThroughTheirF7() {
        FormData.grant("gm_pledgebill", FormData.ORG);
        DynamicObject own = pledge("P1", "mortgage", "org", FormData.ORG, "300");
        DynamicObject shared = pledge("P2", "mortgage", "share", 999L, "50");
        pledge("P3", "pledge", "share", 999L, "10");
        pledge("P4", "mortgage", "org", 555L, "10");
        FormHost form = FormHost.openNew(GC);
        HostModel model = form.getModel();
        form.setValue("guaranteeway", "mortgage");
        form.itemClick("advcontoolbarap", "addentry");
        // Before any guarantor is chosen the F7 does not open, so f7 returns null.
        assertNull(form.f7("m_pleg", 0));

        form.addRow("entry_guaranteeorg");
        form.setValue("a_guaranteetype", "bos_org", 0);
        ListShowParameter list = form.f7("m_pleg", 0);
        assertEquals(List.of(own.getPkValue(), shared.getPkValue()), FormHost.listPks(list));
        // Two picks fill the row added by addentry and append a second one, in pick order; each
        // row takes its bill's pledge value and total value (1000), so row 1's m_amount is P2's
        // 50.
        form.pick(list, own.getPkValue(), shared.getPkValue());
        assertEquals(2, model.getEntryRowCount("morentity"));
        assertEquals(shared.getPkValue(), ((DynamicObject) model.getValue("m_pleg", 1)).getPkValue());
        assertAmount("300", model.getValue("m_pledgevalue", 0));
        assertAmount("1000", model.getValue("m_totalpledgevalue", 0));
        assertAmount("50", model.getValue("m_amount", 1));
        // Bills already picked are not offered again.
        assertEquals(List.of(), FormHost.listPks(form.f7("m_pleg", 1)));
    }

    @Test
    void quotaKeptOnlyWhenItCoversTheRow() {
        FormHost form = FormHost.openNew(GC);
        form.setValue("amount", new BigDecimal("1000"));
        int row = form.addRow("entry_guaranteeorg");
        // The quota F7 checks its preconditions in order, first a guarantor type, then begindate;
        // each missing one leaves a tip and opens nothing.
        assertNull(form.f7("a_guaranteequota", row));
        assertEquals("担保人类型不能为空", FormData.lastTip(form));
        form.setValue("a_guaranteetype", "bos_org", row);
        assertNull(form.f7("a_guaranteequota", row));
        assertEquals("预计担保开始日期不能为空", FormData.lastTip(form));

        // With begindate 2024-03-01 only ORG's quotas still open on that date are listed: small
        // (ends 2024-12-31) and large (no end); the quota ending 2024-02-01 and the one of org 555
        // are left out.
        form.setValue("begindate", FormData.date(2024, 3, 1));
        DynamicObject small = quota(FormData.ORG, "500", FormData.date(2024, 12, 31));
        DynamicObject large = quota(FormData.ORG, "5000", null);
        quota(FormData.ORG, "5000", FormData.date(2024, 2, 1));
        quota(555L, "5000", null);
        ListShowParameter list = form.f7("a_guaranteequota", row);
        assertEquals(List.of(small.getPkValue(), large.getPkValue()), FormHost.listPks(list));
        // The row's amount is 100% of 1000, so small's 500 available falls short and the pick is
        // undone with a tip; large's 5000 covers it and is kept.
        form.pick(list, small.getPkValue());
        assertEquals("担保额度金额不足，请重新选择。", FormData.lastTip(form));
        assertNull(form.getModel().getValue("a_guaranteequota", row));
        form.pick(list, large.getPkValue());
        assertEquals(large.getPkValue(), ((DynamicObject) form.getModel().getValue("a_guaranteequota", row)).getPkValue());
    }

    @Test
    void contractLinksTabsAndDates() {
        FormData.grant(GC, FormData.ORG);
        // A stored contract with a linked application and one mortgage row, so opening it has
        // sources to show.
        DynamicObject apply = FormData.save("gm_guaranteeapply", "billno", "GA-1", "billstatus", "C");
        DynamicObject pledge = pledge("P1", "mortgage", "org", FormData.ORG, "300");
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject(GC);
        FormData.set(contract, "billno", "GC-1", "billstatus", "A", "org", FormData.ORG, "currency", FormData.CNY,
                "amount", new BigDecimal("1000"), "guaranteeway", "mortgage", "applybill", apply);
        FormData.row(contract, "morentity", "m_pleg", pledge);
        FormData.save(contract);

        FormHost form = FormHost.openBill(GC, contract.getPkValue());
        HostView view = form.getView();
        // On load the form fills applybillno from the linked application and the total pledge
        // value from the pledge, disables the cross-guarantee switch, and still reports no data
        // change.
        assertEquals("GA-1", form.getModel().getValue("applybillno"));
        assertEquals(Boolean.FALSE, view.getEnable("iscrossguarantee"));
        assertAmount("1000", form.getModel().getValue("m_totalpledgevalue", 0));
        assertFalse(form.getModel().getDataChanged());
        // Clicking the application number runs drawapply and shows the application in view mode;
        // the pledge hyperlink shows the pledge bill in view mode, flagged with fromchange "true".
        form.click("applybillno");
        assertEquals("drawapply", view.getInvokedOperations().get(0).operateKey());
        assertShown(view, 0, "gm_guaranteeapply", apply.getPkValue());
        form.hyperLinkClick("m_pleg", 0);
        assertShown(view, 1, "gm_pledgebill", pledge.getPkValue());
        assertEquals("true", view.getShownForms().get(1).getCustomParam("fromchange"));

        // isneedreg makes countorguaway required; with ways ensure and pledge the second tab strip
        // selects the ensure tab and shows only the chosen ways' tabs, and turning isneedreg off
        // clears the ways, hides their tabs and drops the requirement.
        form.setValue("isneedreg", true);
        assertTrue(view.isMustInput("countorguaway"));
        form.setValue("countorguaway", "ensure,pledge");
        assertEquals("tabcensure", view.<Tab>getControl("tabap2").getCurrentTab());
        assertTrue(view.getVisible("tabcpledge"));
        assertFalse(view.getVisible("tabcmortgage"));
        form.setValue("isneedreg", false);
        assertTrue(StringUtils.isEmpty((String) form.getModel().getValue("countorguaway")));
        assertFalse(view.getVisible("tabcensure"));
        assertFalse(view.isMustInput("countorguaway"));

        // A bizdate later than begindate pulls begindate up to it (2024-01-10 becomes 2024-02-01)
        // and makes it the begindate picker's minimum.
        form.setValue("begindate", FormData.date(2024, 1, 10));
        form.setValue("bizdate", FormData.date(2024, 2, 1));
        assertEquals(FormData.date(2024, 2, 1), form.getModel().getValue("begindate"));
        assertEquals(FormData.date(2024, 2, 1), view.<DateEdit>getControl("begindate").getMinDate());
    }

    @Test
    void crossGuaranteePairsTheRows() {
        // With cross guarantee on, the guarantor type combo offers two items and each guarantor
        // row gets a paired guaranteed row; type, org and free text copy across by row index, and
        // deleting guarantor row 0 deletes its pair, moving "Partner X" to row 0.
        FormHost form = FormHost.openNew(GC);
        HostModel model = form.getModel();
        form.setValue("amount", new BigDecimal("1000"));
        form.setValue("iscrossguarantee", true);
        assertEquals(2, form.getView().<ComboEdit>getControl("a_guaranteetype").getComboItems().size());
        form.addRow("entry_guaranteeorg");
        form.addRow("entry_guaranteeorg");
        assertEquals(2, model.getEntryRowCount("entry_guaranteedorg"));
        form.setValue("a_guaranteetype", "bos_org", 0);
        assertEquals("bos_org", model.getValue("b_reguaranteetype", 0));
        assertEquals(FormData.ORG, model.getValue("b_guaranteedorg", 0));
        form.setValue("a_guaranteeorgtext", "Partner X", 1);
        assertEquals("Partner X", model.getValue("b_guaranteedorgtext", 1));
        form.deleteRows("entry_guaranteeorg", 0);
        assertEquals(1, model.getEntryRowCount("entry_guaranteedorg"));
        assertEquals("Partner X", model.getValue("b_guaranteedorgtext", 0));
    }

    @Test
    void amountsAboveTheContractRefused() {
        FormHost form = FormHost.openNew(GC);
        HostModel model = form.getModel();
        // An amount of 30000 against 120000 gives a ratio of 30000 / 120000 = 25%; 130000 is above
        // the contract amount, so it is refused with a tip and the row keeps 30000.
        form.setValue("amount", new BigDecimal("120000"));
        form.addRow("entry_guaranteeorg");
        form.setValue("a_gamount", new BigDecimal("30000"), 0);
        assertAmount("25", model.getValue("a_gratio", 0));
        form.setValue("a_gamount", new BigDecimal("130000"), 0);
        assertEquals("担保金额不允许大于担保合约金额。", FormData.lastTip(form));
        assertAmount("30000", model.getValue("a_gamount", 0));

        // Three rows: row 0 at 60% leaves the last row 40%, which is 48000 of 120000; row 1 at 50%
        // would bring the sum past 100% (60 + 50 alone is 110), so it is refused and row 1 stays
        // at ratio 0 and amount 0.
        for (int i = 0; i < 3; i++) {
            form.addRow("entry_guaranteedorg");
        }
        form.setValue("b_gratio", new BigDecimal("60"), 0);
        assertAmount("40", model.getValue("b_gratio", 2));
        assertAmount("48000", model.getValue("b_gamount", 2));
        form.setValue("b_gratio", new BigDecimal("50"), 1);
        assertEquals("被担保比例之和不允许大于100%。", FormData.lastTip(form));
        assertAmount("0", model.getValue("b_gratio", 1));
        assertAmount("0", model.getValue("b_gamount", 1));
    }

    @Test
    void guaranteedAmountBeforeTheContractAmountAsksForIt() {
        // No contract amount is set, so a guaranteed amount only yields a tip asking for it first.
        FormHost form = FormHost.openNew(GC);
        form.addRow("entry_guaranteedorg");
        form.addRow("entry_guaranteedorg");
        form.setValue("b_gamount", new BigDecimal("100"), 0);
        assertEquals("请先填写“担保合约金额”。", FormData.lastTip(form));
    }

    /**
     * Saves a pledge bill with billstatus C and status pledging, in CNY, owned by ORG with total
     * value 1000; attribute, usable range, right person and pledge value vary by caller.
     */
    private static DynamicObject pledge(String billNo, String attribute, String range, long person, String value) {
        return FormData.save("gm_pledgebill", "billno", billNo, "attribute", attribute, "currencyid", FormData.CNY,
                "billstatus", "C", "pledgestatus", "pledging", "usablerange", range, "realrightpersonid", person,
                "org", FormData.ORG, "pledgevalue", new BigDecimal(value), "totalpledgevalue", new BigDecimal("1000"));
    }

    /**
     * Saves a quota of the given org starting 2024-01-01 with the given available amount; a null
     * endDate leaves the quota without an end.
     */
    private static DynamicObject quota(long org, String available, Date endDate) {
        return FormData.save("gm_guaranteequota", "ctrllimit", "guaranteeorg", "org", org,
                "begindate", FormData.date(2024, 1, 1), "enddate", endDate, "availablequota", new BigDecimal(available));
    }

    /**
     * Checks the form shown at that index: it must be the given bill form and key, opened in view
     * status.
     */
    private static void assertShown(HostView view, int index, String formId, Object pk) {
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(index);
        assertEquals(formId, shown.getFormId());
        assertEquals(pk, shown.getPkId());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
    }
}
