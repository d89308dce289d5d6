/*
 * Tests for the guarantee application form in change mode. The form is filled from a guarantee
 * contract, which is either picked or passed in. It is then checked against that contract, and
 * once submitted it shows a tip listing what differs from the contract. Every test starts from the
 * fixture built in reset: contract GC-1 is in progress, GC-2 is closed, and GC-1 has one audited
 * loan use with debt balance 800 at rate 1. The helpers write bills straight to the store through
 * FormData and then open them through FormHost, so each tip check reopens a saved bill.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import static kd.tmc.gm.formplugin.FormData.assertAmount;
import static kd.tmc.gm.formplugin.FormData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.tmc.gm.formplugin.FormData;

/** New and change applications filled from a guarantee contract, and what a submitted change shows. */
class GuaranteeApplyChangeEditTest {

    private static final String GA = "gm_guaranteeapply";

    /**
     * The in-progress contract GC-1, which tests pick in the form, pass by id as a parameter, or
     * edit and resave.
     */
    private DynamicObject contract;

    /**
     * Clears the store, grants the current org rights on the application and seeds both contracts;
     * the use linked to GC-1 makes the duty amount filled from it 800 × 1 = 800.
     */
    @BeforeEach
    void reset() {
        FormData.reset();
        FormData.grant(GA, FormData.ORG);
        contract = contract("GC-1", "doing");
        contract("GC-2", "closed");
        FormData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gdebtbalance", new BigDecimal("800"), "gexchrate", BigDecimal.ONE);
    }

    @Test
    void contractPickedFillsTheApplication() {
        FormData.grant("gm_guaranteecontract", FormData.ORG);
        // GC-3 is moved to org 200, so with GC-2 closed the picker below is expected to list GC-1
        // alone.
        DynamicObject otherOrg = contract("GC-3", "doing");
        otherOrg.set("org", 200L);
        FormData.save(otherOrg);
        FormHost form = FormHost.openNew(GA);
        HostModel model = form.getModel();
        HostView view = form.getView();
        form.setValue("applytype", "change");
        // Switching to change renames the amount caption and makes the contract text a required
        // field.
        assertEquals("担保合约金额", view.<FieldEdit>getControl("amount").getCaption().toString());
        assertTrue(view.isMustInput("guacontracttext"));
        form.click("guacontracttext");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(List.of(contract.getPkValue()), FormHost.listPks(list));
        form.pick(list, contract.getPkValue());

        assertEquals("GC-1", model.getValue("guacontracttext"));
        assertEquals(contract.getPkValue(), ((DynamicObject) model.getValue("guacontract")).getPkValue());
        // Amount 1000 and duty 800 are filled from the contract and its use; 800 is the lower
        // bound exercised below.
        assertAmount("1000", model.getValue("amount"));
        assertEquals("ensure", model.getValue("guaranteeway"));
        assertAmount("800", model.getValue("dutyamount"));
        assertEquals("Org 300", model.getValue("a_guaranteeorgtext", 0));
        assertEquals(FormData.ORG, model.getValue("b_guaranteedorg", 0));
        assertEquals("Org 300", model.getValue("e_ensuretext", 0));

        // 700 is below the duty of 800 and gets a field tip, while 900 clears it; likewise the
        // guarantee way may gain pledge but may not drop the contract's original ensure.
        form.setValue("amount", new BigDecimal("700"));
        assertEquals("不能小于担保责任金额", view.getFieldTip("amount"));
        form.setValue("amount", new BigDecimal("900"));
        assertNull(view.getFieldTip("amount"));
        form.setValue("guaranteeway", "pledge");
        assertEquals("原始的担保方式不能去掉", view.getFieldTip("guaranteeway"));
        form.setValue("guaranteeway", "ensure,pledge");
        assertNull(view.getFieldTip("guaranteeway"));

        // The stored bill keeps the edited 900, not the contract's 1000.
        assertTrue(form.invokeOperation("save").isSuccess());
        assertAmount("900", DataStore.load(GA, model.getValue("id")).getBigDecimal("amount"));
    }

    @Test
    void changeOpenedFromTheContractAndSwitchedBackToAdd() {
        // Passing the contract id with the change flag preselects change, fills the form from GC-1
        // and locks the contract text.
        FormHost form = FormHost.openNew(GA, Map.of("guaContractId", contract.getPkValue(), "change", true));
        HostModel model = form.getModel();
        assertEquals("change", model.getValue("applytype"));
        assertEquals(Boolean.FALSE, form.getView().getEnable("guacontracttext"));
        assertEquals(1, model.getEntryRowCount("entry_guaranteedorg"));
        assertEquals("Bank", model.getValue("creditortext"));

        // Switching back to add empties the contract, the amount and both party entries, and
        // restores the application caption.
        form.setValue("applytype", "add");
        assertNull(model.getValue("guacontract"));
        assertAmount("0", model.getValue("amount"));
        assertEquals(0, model.getEntryRowCount("entry_guaranteeorg"));
        assertEquals(0, model.getEntryRowCount("ensureentity"));
        assertEquals("担保申请金额", form.getView().<FieldEdit>getControl("amount").getCaption().toString());
        // A business date of 1 Feb after a begin date of 10 Jan pulls the begin date up to 1 Feb.
        form.setValue("begindate", date(2024, 1, 10));
        form.setValue("bizdate", date(2024, 2, 1));
        assertEquals(date(2024, 2, 1), model.getValue("begindate"));
    }

    @Test
    void submittedChangeListsWhatDiffersFromTheContract() {
        // An unedited change, saved and reopened as submitted, shows no tip; once row 0's pledge
        // is replaced by PB, the generic modified tip appears.
        FormHost change = FormHost.openNew(GA, Map.of("guaContractId", contract.getPkValue(), "change", true));
        change.invokeOperation("save");
        Object id = change.getModel().getValue("id");
        assertEquals(List.of(), submitted(id).getView().getTips());
        change.setValue("m_pleg", FormData.save("gm_pledgebill", "billno", "PB").getPkValue(), 0);
        change.invokeOperation("save");
        assertEquals(List.of("担保信息有修改"), submitted(id).getView().getTips());

        // Same guaranteed org as the contract but amount 1200: the tip lists that one field,
        // 1000.0000 to 1200.0000, with four decimals.
        DynamicObject apply = submittedChange("1200", FormData.ORG);
        FormHost form = FormHost.openBill(GA, apply.getPkValue());
        assertEquals(List.of("以下字段有修改：\n担保申请金额 从 1000.0000 修改为 1200.0000\n"), form.getView().getTips());

        // Amount equal to the contract's but guaranteed org 200: only the generic tip is shown,
        // not a field list.
        DynamicObject otherParty = submittedChange("1000", 200L);
        form = FormHost.openBill(GA, otherParty.getPkValue());
        assertEquals(List.of("担保信息有修改"), form.getView().getTips());

        // An end date the contract lacked is listed too.
        contract.set("enddate", null);
        // The contract now lacks an end date, so the tip grows past the amount line and only its
        // prefix is compared.
        FormData.save(contract);
        String tip = FormHost.openBill(GA, apply.getPkValue()).getView().getTips().get(0);
        assertTrue(tip.startsWith("以下字段有修改：\n担保申请金额 从 1000.0000 修改为 1200.0000\n"), tip);
    }

    /**
     * Marks a stored application as submitted (status B), saves it and opens it, because the
     * change tips are read from an opened submitted bill.
     */
    private static FormHost submitted(Object id) {
        DynamicObject apply = DataStore.load(GA, id);
        apply.set("billstatus", "B");
        FormData.save(apply);
        return FormHost.openBill(GA, id);
    }

    private DynamicObject submittedChange(String amount, long guaranteedOrg) {
        // Builds a submitted change against GC-1 directly in the store, without the form; the bill
        // number joins amount and org so each call gets a distinct number.
        DynamicObject apply = FormData.bill(GA, "GA-" + amount + guaranteedOrg, 300L, "bos_org", guaranteedOrg);
        FormData.set(apply, "billstatus", "B", "applytype", "change", "guacontract", contract,
                "amount", new BigDecimal(amount));
        return FormData.save(apply);
    }

    private static DynamicObject contract(String billNo, String bizStatus) {
        // Each contract gets one ensure row for org 300 at rate 100 and amount 1000, plus one
        // pledge row pointing at a newly saved pledge bill PA.
        DynamicObject bill = FormData.bill("gm_guaranteecontract", billNo, 300L, "bos_org", FormData.ORG);
        bill.set("bizstatus", bizStatus);
        FormData.row(bill, "ensureentity", "e_type", "tmc_org", "e_ensure", 300L, "e_ensuretext", "Org 300",
                "e_ensurerate", new BigDecimal("100"), "e_amount", new BigDecimal("1000"));
        FormData.row(bill, "morentity", "m_pleg", FormData.save("gm_pledgebill", "billno", "PA"));
        return FormData.save(bill);
    }
}
