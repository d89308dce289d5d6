/*
 * Tests the dynamic debt register form, opened with an operateType parameter, and the
 * gm_debt_register bill form. In NEW mode a debt row is filled by picking a contract and a
 * guaranteed org and entering amount and guarantee rate, then saved, submitted and audited;
 * auditing yields one stored occupy register and one guarantee use. In RELEASE mode the form loads
 * that register by debtRegisterId and lets part of the amount be released, never more than is
 * left. The stored contract built before each test supplies the contracts and orgs the pickers
 * offer.
 */
package kd.tmc.gm.formplugin.debt;

import static kd.tmc.gm.formplugin.FormData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.gm.formplugin.FormData;

/** Registering and releasing guaranteed debts on the dynamic form the platform's menu opens. */
class DebtRegisterDynamicPluginTest {

    private static final String FORM = "gm_debt_register_dynamic";
    private static final String DR = "gm_debt_register";

    /**
     * Saved again before each test: guarantor ORG, with guaranteed rows for tmc_org 200 ("Org B")
     * and an other party with org 0.
     */
    private DynamicObject contract;

    @BeforeEach
    void reset() {
        FormData.reset();
        FormData.grant(DR, FormData.ORG);
        FormData.save("bos_org", "id", 200L, "name", "Org B");
        contract = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        FormData.set(contract, "billno", "GC-1", "billstatus", "C", "org", FormData.ORG, "currency", FormData.CNY,
                "creditortext", "Bank");
        FormData.row(contract, "entry_guaranteeorg", "a_guaranteetype", "bos_org", "a_guaranteeorg", FormData.ORG);
        FormData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "tmc_org", "b_guaranteedorg", 200L);
        FormData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "other", "b_guaranteedorg", 0L);
        FormData.save(contract);
    }

    @Test
    void debtRegisteredThenReleased() {
        // In NEW mode the org defaults to ORG, the first row's changetype is occupy and
        // releaseamount is hidden.
        FormHost form = FormHost.openNew(FORM, Map.of("operateType", "NEW"));
        HostModel model = form.getModel();
        HostView view = form.getView();
        assertEquals(FormData.ORG, ((DynamicObject) model.getValue("org")).getPkValue());
        assertEquals("occupy", model.getValue("changetype", 0));
        assertEquals(Boolean.FALSE, view.getVisible("releaseamount"));

        // The contract F7 offers the one stored contract; picking it copies its creditor text into
        // the row.
        ListShowParameter contracts = form.f7("gmbillno", 0);
        assertEquals(List.of(contract.getPkValue()), FormHost.listPks(contracts));
        form.pick(contracts, contract.getPkValue());
        assertEquals("Bank", model.getValue("creditortext", 0));
        // The guaranteed-org picker is the second shown form and lists only org 200, not the other
        // row's org 0.
        form.click("guaranteedorgtext");
        ListShowParameter orgs = (ListShowParameter) view.getShownForms().get(1);
        assertEquals(List.of(200L), FormHost.listPks(orgs));
        form.pick(orgs, 200L);
        assertEquals(200L, model.getValue("guaranteedorg", 0));
        // With the debt currency equal to the contract's CNY the rate is fixed at 1 and disabled.
        form.setValue("currency", FormData.CNY, 0);
        assertAmount("1", model.getValue("convertrate", 0));
        assertEquals(Boolean.FALSE, view.getEnable("convertrate", 0));
        form.setValue("amount", new BigDecimal("1000"), 0);
        form.setValue("guaranteerate", new BigDecimal("25"), 0);
        // occupyamount is amount × rate / 100 = 1000 × 25 / 100 = 250.
        assertAmount("250", model.getValue("occupyamount", 0));

        // The save deletes the stored rows of its group that the form no longer holds, no others.
        DynamicObject otherGroup = FormData.save(DR, "billno", "DR-0", "groupid", "G-0");
        assertTrue(form.itemClick("toolbarap", "save"));
        assertNotNull(DataStore.load(DR, otherGroup.getPkValue()));
        // After submit the audit button becomes visible; the audit leaves one occupy register with
        // billstatus C, the 250 and org 200, and exactly one guarantee use.
        assertTrue(form.itemClick("toolbarap", "submit"));
        assertTrue(view.getVisible("audit"));
        assertTrue(form.itemClick("toolbarap", "audit"));
        DynamicObject occupy = onlyRegister("occupy");
        assertEquals("C", occupy.getString("billstatus"));
        assertAmount("250", occupy.getBigDecimal("occupyamount"));
        assertEquals(200L, occupy.getLong("guaranteedorg"));
        assertEquals(1, DataStore.load("gm_guaranteeuse", new QFilter[0]).length);

        // RELEASE mode loads the stored register by its id; the amount is disabled and 250 is left
        // to release.
        FormHost release = FormHost.openNew(FORM, Map.of("operateType", "RELEASE", "debtRegisterId", occupy.getPkValue()));
        HostModel releaseModel = release.getModel();
        assertEquals("release", releaseModel.getValue("changetype", 0));
        assertAmount("250", releaseModel.getValue("leftreleaseamount", 0));
        assertEquals(Boolean.FALSE, release.getView().getEnable("amount", 0));
        // Releasing 300 exceeds the 250 left, so save fails with a notification; 100 saves a
        // release register and leaves 250 − 100 = 150, and 300 then fails at submit as well.
        release.setValue("releaseamount", new BigDecimal("300"), 0);
        assertFalse(release.itemClick("toolbarap", "save"));
        assertEquals("本次释放金额必须小于等于剩余可释放金额。", release.getView().getNotifications().get(0).message());
        release.setValue("releaseamount", new BigDecimal("100"), 0);
        assertTrue(release.itemClick("toolbarap", "save"));
        assertAmount("100", onlyRegister("release").getBigDecimal("releaseamount"));
        assertAmount("150", releaseModel.getValue("leftreleaseamount", 0));
        release.setValue("releaseamount", new BigDecimal("300"), 0);
        assertFalse(release.itemClick("toolbarap", "submit"));
    }

    @Test
    void rowInsertedBeforeAnotherGetsItsOwnKeys() {
        FormHost form = FormHost.openNew(FORM, Map.of("operateType", "NEW"));
        HostModel model = form.getModel();
        // Inserting before row 0 moves the existing row, with its bindid, to row 1; the new row 0
        // gets its own non-zero bindid and changetype occupy.
        Object bindId = model.getValue("bindid", 0);
        form.insertRow("debtregisterdetails", 0);
        assertEquals(bindId, model.getValue("bindid", 1));
        assertNotEquals(0L, model.getValue("bindid", 0));
        assertEquals("occupy", model.getValue("changetype", 0));
    }

    @Test
    void registerFormPicksAGuaranteedOrgOfItsContract() {
        // The bill form opened on a stored register with no contract set.
        DynamicObject register = FormData.save(DR, "billno", "DR-1", "billstatus", "A", "changetype", "occupy");
        FormHost form = FormHost.openBill(DR, register.getPkValue());
        form.click("guaranteedorgtext");
        // Before a contract is chosen the org picker only tips; with the contract set it offers
        // org 200, and picking fills both the id and the name "Org B".
        assertEquals(List.of("请先选择“担保单据编号”"), form.getView().getTips());
        form.setValue("gmbillno", contract.getPkValue());
        form.click("guaranteedorgtext");
        ListShowParameter orgs = (ListShowParameter) form.getView().getShownForms().get(0);
        assertEquals(List.of(200L), FormHost.listPks(orgs));
        form.pick(orgs, 200L);
        assertEquals(200L, form.getModel().getValue("guaranteedorg"));
        assertEquals("Org B", form.getModel().getValue("guaranteedorgtext"));
        // Clearing the org text resets the org id to 0.
        form.setValue("guaranteedorgtext", "");
        assertEquals(0L, form.getModel().getValue("guaranteedorg"));
    }

    /**
     * Fails the test unless exactly one register has the change type, then returns it.
     */
    private static DynamicObject onlyRegister(String changeType) {
        DynamicObject[] registers = DataStore.load(DR, new QFilter[]{new QFilter("changetype", "=", changeType)});
        assertEquals(1, registers.length);
        return registers[0];
    }
}
