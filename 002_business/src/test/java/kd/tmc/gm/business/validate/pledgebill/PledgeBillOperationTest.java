/*
 * Runs the pledge-bill operations submit, submitchange, unaudit, cancel and uncancel through
 * GmData's runner, using orgA and orgB from GmData.Parties. The contract helper stores a guarantee
 * contract in a given bill status that references the pledge in one pledge entry and an org in a
 * guarantor or guaranteed entry. The change tests rely on this: a narrower usable range is refused
 * while an audited contract still uses the pledge for an org that the new range leaves out.
 */
package kd.tmc.gm.business.validate.pledgebill;

import static kd.tmc.gm.business.GmData.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.gm.business.GmData;

/** The pledge-bill operations through the runner, with the validators the metadata registers. */
class PledgeBillOperationTest extends GmData.Parties {

    private static final String PB = "gm_pledgebill";
    /**
     * Message for the guarantee-side entries. BACK_USED_ELSEWHERE is for the counter-guarantee
     * entries.
     */
    private static final String USED_ELSEWHERE = "当前抵质押物已在担保合同中被其他组织使用，不允许修改";
    private static final String BACK_USED_ELSEWHERE = "当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改";

    @Test
    void submitNeedsShareOrgsForSpecifiedSharing() {
        // With a specified share range, a bill with no share rows gets one message, and a bill
        // with blank rows gets one message per blank row.
        DynamicObject noRows = GmData.save(PB, "billstatus", "A", "usablerange", "specifyshare");
        DynamicObject blankRows = GmData.save(PB, "billstatus", "A", "usablerange", "specifyshare");
        blankRows.getDynamicObjectCollection("shareorgentry").addNew();
        blankRows.getDynamicObjectCollection("shareorgentry").addNew();
        GmData.save(blankRows);
        assertEquals(List.of("使用范围是指定共享,请维护共享组织分录。", "共享组织分录的资金组织不能为空。",
                "共享组织分录的资金组织不能为空。"), texts(run("submit", noRows, blankRows)));

        // The plain share range needs no share rows.
        DynamicObject shared = GmData.save(PB, "billstatus", "A", "usablerange", "share");
        assertTrue(run("submit", shared).isSuccess());
        assertEquals("B", DataStore.load(PB, shared.getPkValue()).getString("billstatus"));
    }

    @Test
    void submitChangeKeepsOrgsThatAuditedContractsUse() {
        DynamicObject toOrgOnly = pledge("share");
        toOrgOnly.set("realrightpersonid", orgA.getPkValue());
        GmData.save(toOrgOnly);
        // The m-prefixed entry gives USED_ELSEWHERE and the cm-prefixed entry gives
        // BACK_USED_ELSEWHERE, as the asserted order shows. OrgB uses the pledge in both.
        contract("C", "morentity", "m_pleg", toOrgOnly, "entry_guaranteeorg", "a_guaranteeorg", orgB);
        contract("C", "cmorentity", "cm_pleg", toOrgOnly, "entry_guaranteedorg", "b_guaranteedorg", orgB);
        // Narrowing to the owning org leaves out orgB, so both contracts object.
        toOrgOnly.set("usablerange", "org");
        assertEquals(List.of(USED_ELSEWHERE, BACK_USED_ELSEWHERE), texts(change(toOrgOnly)));

        DynamicObject toSpecified = pledge("share");
        contract("C", "pletgageentity", "p_pleg", toSpecified, "entry_guaranteeorg", "a_guaranteeorg", orgB);
        // Only audited contracts count: this one's org C never enters the share list.
        contract("B", "morentity", "m_pleg", toSpecified, "entry_guaranteeorg", "a_guaranteeorg",
                GmData.named("bos_org", "Org C"));
        toSpecified.set("usablerange", "specifyshare");
        // A share list with only orgA leaves out orgB, which the audited contract uses. Adding
        // orgB below makes the change pass.
        toSpecified.getDynamicObjectCollection("shareorgentry").addNew().set("eorg", orgA);
        assertEquals(List.of(USED_ELSEWHERE), texts(change(toSpecified)));
        toSpecified.getDynamicObjectCollection("shareorgentry").addNew().set("eorg", orgB);
        assertTrue(change(toSpecified).isSuccess());
        // The change is stored, the version before it kept as the bill's change history.
        assertEquals("specifyshare", DataStore.load(PB, toSpecified.getPkValue()).getString("usablerange"));
        // The last change history, deserialized, still has the range "share" from before the
        // change.
        assertEquals("share", BillChangeHistoryHelper.deserializeBillInfo(BillChangeHistoryHelper
                .getLastChangeHistory((Long) toSpecified.getPkValue(), PB)).getString("usablerange"));

        // Between two specified sharings only a removed org leads to the contract check.
        DynamicObject specified = pledge("specifyshare");
        specified.getDynamicObjectCollection("shareorgentry").addNew().set("eorg", orgA);
        GmData.save(specified);
        // OrgB uses the pledge on the counter-guarantee guaranteed side of an audited contract.
        contract("C", "cpletgageentity", "cp_pleg", specified, "entry_guaranteedorg", "b_guaranteedorg", orgB);
        specified.getDynamicObjectCollection("shareorgentry").addNew().set("eorg", orgB);
        // Adding orgB removes nobody, so no contract check refuses it.
        assertTrue(change(specified).isSuccess());
        // Removing index 0 twice drops both orgA and orgB. Only orgB is in use, so one message
        // follows.
        specified.getDynamicObjectCollection("shareorgentry").remove(0);
        specified.getDynamicObjectCollection("shareorgentry").remove(0);
        assertEquals(List.of(BACK_USED_ELSEWHERE), texts(change(specified)));

        DynamicObject draft = GmData.save(PB, "billstatus", "A", "usablerange", "org");
        // Submitting a change needs an audited bill.
        assertEquals(List.of("单据状态不为已审核，请重新确认。"), texts(change(draft)));
    }

    @Test
    void unauditIsBlockedByAnyContractUsingThePledge() {
        DynamicObject used = pledge("org");
        // The contract's bill status is "A", so even an unaudited contract blocks unaudit. The
        // message names its billno.
        contract("A", "cpletgageentity", "cp_pleg", used, "entry_guaranteeorg", "a_guaranteeorg", orgA);
        DynamicObject free = pledge("org");
        assertEquals(List.of("抵质押物已被担保合同单据GC-1引用。"), texts(run("unaudit", used)));
        assertTrue(run("unaudit", free).isSuccess());
        assertEquals("A", DataStore.load(PB, free.getPkValue()).getString("billstatus"));
    }

    @Test
    void cancelAndUncancelCheckSourceUnlessFlaggedAndSetPledgeStatus() {
        // Manual is entered by hand, and the other two come from deposits. Pledging is the only
        // one still in pledge.
        DynamicObject manual = GmData.save(PB, "billsource", "gm_pledgebill", "pledgestatus", "released");
        DynamicObject fromDeposit = GmData.save(PB, "billsource", "cim_deposit", "pledgestatus", "released");
        DynamicObject pledging = GmData.save(PB, "billsource", "cim_deposit", "pledgestatus", "pledging");
        OperateOption flagged = OperateOption.create();
        flagged.setVariableValue("noCheckSourceFlag", "true");

        assertTrue(run("cancel", manual).isSuccess());
        assertEquals("cancelled", pledgeStatus(manual));
        assertEquals(List.of("单据来源为手工新增的抵质押物单才可以注销。"), texts(run("cancel", fromDeposit)));
        // The noCheckSourceFlag variable skips the source check, but below it does not skip the
        // pledge-status check.
        assertTrue(run("cancel", flagged, fromDeposit).isSuccess());
        assertEquals(List.of("在押状态不允许注销。"), texts(run("cancel", flagged, pledging)));

        assertTrue(run("uncancel", manual).isSuccess());
        // Uncancel leaves the pledge status at "released" again, as before the cancel.
        assertEquals("released", pledgeStatus(manual));
        assertEquals(List.of("单据来源为手工新增的抵质押物单据才可以取消注销。"), texts(run("uncancel", fromDeposit)));
        // Undo cancel acts only on cancelled bills.
        assertTrue(run("uncancel", flagged, pledging).isSuccess());
        // The pledge status stays "pledging".
        assertEquals("pledging", pledgeStatus(pledging));
    }

    private static String pledgeStatus(DynamicObject pledge) {
        return DataStore.load(PB, pledge.getPkValue()).getString("pledgestatus");
    }

    private static DynamicObject pledge(String usableRange) {
        return GmData.save(PB, "billstatus", "C", "usablerange", usableRange);
    }

    private static void contract(String billStatus, String pledgeEntry, String pledgeField, DynamicObject pledge,
            String partyEntry, String partyField, DynamicObject org) {
        // Numbers contracts from the count already stored, so the first one in a test is GC-1.
        int no = BusinessDataServiceHelper.load("gm_guaranteecontract", "id", new QFilter[0]).length + 1;
        DynamicObject contract = GmData.set(BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract"),
                "billno", "GC-" + no, "billstatus", billStatus);
        GmData.row(contract, pledgeEntry, pledgeField, pledge);
        // The org goes in by primary key value, not as a loaded object.
        GmData.row(contract, partyEntry, partyField, org.getPkValue());
        GmData.save(contract);
    }

    // The change form submits its edited bill.
    private static OperationResult change(DynamicObject pledge) {
        return GmData.runOn("submitchange", PB, pledge);
    }

    private static OperationResult run(String opKey, DynamicObject... bills) {
        return GmData.run(opKey, PB, bills);
    }

    private static OperationResult run(String opKey, OperateOption option, DynamicObject bill) {
        return GmData.run(opKey, PB, option, bill);
    }
}
