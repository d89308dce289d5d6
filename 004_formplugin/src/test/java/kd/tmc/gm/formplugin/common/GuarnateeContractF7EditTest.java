/*
 * Checks the type-and-text party pickers of AbstractBaseF7Plugin on the contract and quota forms
 * through FormHost: clicking a text field either shows a tip or opens a list, and picking from the
 * list writes back the id and the name. Reset stores Org A (100); Org B (200) is added for
 * picking.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.list.ListShowParameter;
import kd.tmc.gm.formplugin.FormData;

/** Party text fields of the contract pick their base data by the party type (AbstractBaseF7Plugin). */
class GuarnateeContractF7EditTest {

    @BeforeEach
    void reset() {
        FormData.reset();
        FormData.save("bos_org", "id", 200L, "name", "Org B");
    }

    @Test
    void partyPickedFromTheBaseDataOfItsType() {
        FormHost form = FormHost.openNew("gm_guaranteecontract");
        HostModel model = form.getModel();
        int row = form.addRow("entry_guaranteeorg");
        form.click("a_guaranteeorgtext");
        // With no guarantor type chosen, the tip names the type field's display name.
        assertEquals("请先选择担保人类型", FormData.lastTip(form));

        form.setValue("a_guaranteetype", "tmc_org", row);
        form.click("a_guaranteeorgtext");
        ListShowParameter list = (ListShowParameter) form.getView().getShownForms().get(0);
        assertEquals("bos_org", list.getFormId());
        assertEquals("08", list.getCustomParam("orgFuncId"));
        // Only Org B is listed on the contract, while the quota list below shows both orgs, so the
        // two forms filter the list differently.
        assertEquals(List.of(200L), FormHost.listPks(list));
        form.pick(list, 200L);
        // The pick writes the id and then the name into the current row.
        assertEquals(200L, model.getValue("a_guaranteeorg", row));
        assertEquals("Org B", model.getValue("a_guaranteeorgtext", row));

        form.setValue("a_guaranteeorgtext", "", row);
        // Clearing the name resets the id to 0 through propertyChanged.
        assertEquals(0L, model.getValue("a_guaranteeorg", row));
        form.setValue("a_guaranteetype", "other", row);
        form.click("a_guaranteeorgtext");
        // Type "other" has no list form, so a manual-entry tip is shown and no list opens.
        assertEquals("请手工输入。", FormData.lastTip(form));

        FormHost quota = FormHost.openNew("gm_guaranteequota");
        row = quota.addRow("entry_guaranteedorg");
        quota.setValue("q_reguaranteetype", "tmc_org", row);
        quota.click("q_guaranteedorgtext");
        list = (ListShowParameter) quota.getView().getShownForms().get(0);
        assertEquals(List.of(FormData.ORG, 200L), FormHost.listPks(list));
        quota.pick(list, 200L);
        assertEquals(200L, quota.getModel().getValue("q_guaranteedorg", row));
        assertEquals("Org B", quota.getModel().getValue("q_guaranteedorgtext", row));
    }

    @Test
    void bankCreditorListedAmongBanksOnly() {
        Object bankType = FormData.save("bd_finorgtype", "type", "bank").getPkValue();
        Object trustType = FormData.save("bd_finorgtype", "type", "trust").getPkValue();
        Object bank = FormData.save("bd_finorginfo", "name", "Bank", "finorgtype", bankType).getPkValue();
        Object trust = FormData.save("bd_finorginfo", "name", "Trust", "finorgtype", trustType).getPkValue();
        FormHost form = FormHost.openNew("gm_guaranteecontract");
        form.setValue("creditortype", "tmc_bank");
        form.click("creditortext");
        // The "tmc_bank" type lists only institutions of type bank.
        assertEquals(List.of(bank), FormHost.listPks((ListShowParameter) form.getView().getShownForms().get(0)));
        form.setValue("creditortype", "tmc_otherbank");
        form.click("creditortext");
        // Each click adds a shown form, so the second list is at index 1.
        ListShowParameter others = (ListShowParameter) form.getView().getShownForms().get(1);
        assertEquals(List.of(trust), FormHost.listPks(others));
        form.pick(others, trust);
        assertEquals(trust, form.getModel().getValue("creditor"));
        assertEquals("Trust", form.getModel().getValue("creditortext"));
    }
}
