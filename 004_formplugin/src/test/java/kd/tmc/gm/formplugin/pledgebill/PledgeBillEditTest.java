/*
 * Tests for filling in a pledge bill. They cover the default currency and the real-right person,
 * the type and source pickers with their filters, and how the appraised and pledge values follow
 * one another. They also cover the change tips and locked fields of an audited bill. Setup data is
 * stored with FormData and the bill is driven through FormHost, using f7 to open a picker and pick
 * to choose from it. The open helper passes one custom parameter, which selects change or history
 * mode.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static kd.tmc.gm.formplugin.FormData.assertAmount;
import static kd.tmc.gm.formplugin.FormData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.tmc.gm.formplugin.FormData;

/** Filling in a pledge bill: currency by org, real-right person, source pickers, values. */
class PledgeBillEditTest {

    private static final String PB = "gm_pledgebill";

    @BeforeEach
    void reset() {
        FormData.reset();
    }

    @Test
    void pledgeBillFilledIn() {
        // Only Crane is audited and in the current org, since Draft is unaudited and Other sits in
        // org 555. Of the two types, only the fixed one matches the mortgage attribute chosen
        // below.
        Object crane = FormData.save("bd_fixedasset", "assetname", "Crane", "billstatus", "C", "org", FormData.ORG).getPkValue();
        FormData.save("bd_fixedasset", "assetname", "Draft", "billstatus", "A", "org", FormData.ORG);
        FormData.save("bd_fixedasset", "assetname", "Other", "billstatus", "C", "org", 555L);
        Object fixed = FormData.save("bd_pledgetype", "attribute", "mortgage", "source", "fixedassets").getPkValue();
        FormData.save("bd_pledgetype", "attribute", "pledge", "source", "fixedassets");

        FormHost form = FormHost.openNew(PB);
        HostModel model = form.getModel();
        // A new bill's currency defaults to CNY from the org.
        assertEquals(FormData.CNY, ((DynamicObject) model.getValue("currencyid")).getPkValue());
        // Choosing the user's org as real-right person fills the person id and text and locks the
        // id field.
        form.setValue("realright", "userorg");
        assertEquals(FormData.ORG, model.getValue("realrightpersonid"));
        assertEquals("Org A", model.getValue("realrightpersontext"));
        assertEquals(Boolean.FALSE, form.getView().getEnable("realrightpersonid"));

        form.setValue("attribute", "mortgage");
        // Opening the asset picker before a type is chosen returns no list and shows a tip.
        assertNull(form.f7("pledgeno", 0));
        assertEquals("请先选择抵质押物种类", form.getView().getTips().get(0));
        ListShowParameter types = form.f7("pledgetypeid", 0);
        assertEquals(List.of(fixed), FormHost.listPks(types));
        form.pick(types, fixed);
        // Picking a fixed-asset type makes the asset number required and sets the entity the
        // number picker lists from.
        assertTrue(form.getView().isMustInput("pledgeno"));
        assertEquals("bd_fixedasset", model.getValue("baseedittype"));
        ListShowParameter assets = form.f7("pledgeno", 0);
        assertEquals(List.of(crane), FormHost.listPks(assets));
        form.pick(assets, crane);
        assertEquals("Crane", model.getValue("pledgename"));

        // An initial value of 1000 copies to the current value and the pledge value. With 300
        // already pledged, a current value of 800 gives a pledge value of 800 - 300 = 500.
        form.setValue("initialappraisedvalue", new BigDecimal("1000"));
        assertAmount("1000", model.getValue("currentappraisedvalue"));
        assertAmount("1000", model.getValue("pledgevalue"));
        form.setValue("totalpledgevalue", new BigDecimal("300"));
        form.setValue("currentappraisedvalue", new BigDecimal("800"));
        assertAmount("500", model.getValue("pledgevalue"));
        // Below what is already pledged: put back (to 0, the bill is not stored), pledge value kept.
        form.setValue("currentappraisedvalue", new BigDecimal("200"));
        assertAmount("0", model.getValue("currentappraisedvalue"));
        assertAmount("500", model.getValue("pledgevalue"));
        // A negative original value is refused with a tip and reset to 0; a begin date after the
        // end date gets a tip and is cleared.
        form.setValue("originalvalue", new BigDecimal("-5"));
        assertEquals("原值要大于0", FormData.lastTip(form));
        assertAmount("0", model.getValue("originalvalue"));
        form.setValue("enddate", date(2024, 6, 1));
        form.setValue("begindate", date(2024, 7, 1));
        assertEquals("开始日期不能大于结束日期。", FormData.lastTip(form));
        assertNull(model.getValue("begindate"));
    }

    @Test
    void depositSourceListsAuditedDepositsNotBeingReleased() {
        FormData.grant("cim_deposit", FormData.ORG);
        // Of the four deposits, only open should be offered: releasing has an unaudited release
        // bill against it, one deposit is unaudited and one is redeemed.
        Object fixedTerm = FormData.save("cim_investvarieties", "name", "3Y", "investtype", "fixed").getPkValue();
        Object open = deposit(fixedTerm, "C", "subscribe_done");
        Object releasing = deposit(fixedTerm, "C", "subscribe_part");
        deposit(fixedTerm, "A", "subscribe_done");
        deposit(fixedTerm, "C", "redeemed");
        FormData.save("cim_release", "sourcebillid", releasing, "billstatus", "A");
        Object type = FormData.save("bd_pledgetype", "attribute", "pledge", "source", "deposit").getPkValue();

        FormHost form = FormHost.openNew(PB);
        // Without a real-right person, the deposit picker refuses to open.
        assertNull(form.f7("pledgeno", 0));
        assertEquals("请先选择物权人。", form.getView().getTips().get(0));
        form.setValue("realright", "userorg");
        form.setValue("pledgetypeid", type);
        // With a deposit-sourced type, the original value comes from the deposit, so the field is
        // locked.
        assertEquals(Boolean.FALSE, form.getView().getEnable("originalvalue"));
        ListShowParameter deposits = form.f7("pledgeno", 0);
        assertEquals("cim_deposit", deposits.getFormId());
        assertEquals(List.of(open), FormHost.listPks(deposits));
        form.pick(deposits, open);
        // Picking fills the name from the deposit's variety, and both values from its surplus
        // amount of 10.
        assertEquals("3Y", form.getModel().getValue("pledgename"));
        assertAmount("10", form.getModel().getValue("originalvalue"));
        assertAmount("10", form.getModel().getValue("initialappraisedvalue"));
    }

    @Test
    void auditedBillListsWhatChangedSinceTheLastChange() {
        // An audited bill with original value 100 and rate 50 is edited in a form opened with
        // fromchange, then submitted as a change.
        Object id = FormData.save(PB, "billno", "PB-1", "billstatus", "C", "usablerange", "org",
                "originalvalue", new BigDecimal("100"), "initialappraisedvalue", new BigDecimal("100"),
                "currentappraisedvalue", new BigDecimal("100"), "pledgerate", 50,
                "enddate", date(2025, 1, 1)).getPkValue();
        FormHost changing = open(id, "fromchange", "true");
        // 120.005 is shown with two places as 120.01, and the usable range is listed by its
        // display names.
        changing.setValue("originalvalue", new BigDecimal("120.005"));
        changing.setValue("pledgerate", 60);
        changing.setValue("usablerange", "share");
        assertTrue(changing.invokeOperation("submitchange").isSuccess());

        // Reopening the audited bill lists the three changed fields in one tip and keeps the rate
        // locked.
        FormHost form = FormHost.openBill(PB, id);
        assertEquals(List.of("以下字段有修改：\n原值 从100.00修改为120.01\n抵质押率（%） 从50修改为60\n"
                + "使用范围 从组织专用修改为共享\n"), form.getView().getTips());
        assertEquals(Boolean.FALSE, form.getView().getEnable("pledgerate"));
        assertAmount("100", form.getModel().getValue("pledgevalue"));

        // Opening with a history id hides the status and locks the pledge value.
        HostView view = open(id, "openHistoryId", 1L).getView();
        assertEquals(Boolean.FALSE, view.getVisible("billstatus"));
        assertEquals(Boolean.FALSE, view.getEnable("pledgevalue"));
    }

    private static FormHost open(Object id, String param, Object value) {
        // Opens the stored pledge bill by id with a single custom parameter.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(PB);
        parameter.setPkId(id);
        parameter.setCustomParam(param, value);
        return FormHost.open(parameter);
    }

    private static Object deposit(Object variety, String status, String bizStatus) {
        // A deposit in the current org, not generated by a redeposit, with surplus 10; status and
        // bizStatus decide whether the picker lists it.
        return FormData.save("cim_deposit", "billstatus", status, "bizstatus", bizStatus, "org", FormData.ORG,
                "investvarieties", variety, "isredepositgenerate", false, "surplusamount", BigDecimal.TEN).getPkValue();
    }
}
