/*
 * Drives the guarantee application bill through save, submit, audit, unaudit and delete with the
 * operation runner, then reloads stored data to check what each operation wrote. The checks cover
 * the application itself, the contract it changes, quota use records and change history. Test data
 * comes from GmData helpers and the parties inherited from GmData.Parties. A registered contract
 * is stored before each test so that change applications have a target.
 */
package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.APPLY;
import static kd.tmc.gm.business.GmData.CONTRACT;
import static kd.tmc.gm.business.GmData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

class GuaranteeApplyOperationTest extends GmData.Parties {

    /**
     * Registered contract GC-1 of 1000 CNY between orgA and orgB, rebuilt before each test and
     * used as the target of every change application here.
     */
    private DynamicObject contract;

    @BeforeEach
    void storeContract() {
        contract = GmData.registered(GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000"));
    }

    @Test
    void saveOfChangeApplicationMarksItsContractChanging() {
        // A change application of 1500 against the 1000 contract; saving it alone is enough to
        // move the contract's business status to changing.
        DynamicObject apply = GmData.changeApply("GA-1", contract, "1500");
        GmData.row(apply, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", orgB.getPkValue(),
                "a_guaranteeorgtext", "Org B");

        OperationResult result = GmData.runOn("save", APPLY, apply);

        // The message supplier builds the operation's texts only when the assertion fails.
        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        assertEquals("changing", GmData.load(CONTRACT, contract.getPkValue()).getString("bizstatus"));
        DynamicObject stored = GmData.load(APPLY, apply.getPkValue());
        // Head guarantor fields are filled on save: the test expects orgA and "Org A..." even
        // though the row added above names orgB, so the head is not taken from that added row.
        assertEquals("tmc_org", stored.getString("guaranteetype"));
        assertEquals(orgA.getPkValue(), stored.getLong("guaranteeorg"));
        assertEquals("Org A...", stored.getString("guaranteeorgtext"));
    }

    @Test
    void submitWritesQuotaUseInTheQuotaCurrency() {
        DynamicObject usd = GmData.currency("USD");
        // Rate 0.14 from CNY to USD is what converts the CNY bill amount into the USD quota's
        // currency.
        GmData.rate(cny, usd, "0.14");
        DynamicObject quota = GmData.quota(orgA, usd, "1000", null);
        DynamicObject apply = GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "300");
        apply.set("applytype", "add");
        apply.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        GmData.save(apply);

        OperationResult result = GmData.run("submit", APPLY, apply);

        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        // The application's use is recorded as an advance: 300 CNY × 0.14 = 42.00 USD.
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteequotause",
                "gmbilltype,gmorgid,gmadvancequota", new QFilter[]{new QFilter("gmbillid", "=", apply.getPkValue())});
        assertEquals(1, uses.size());
        assertEquals(APPLY, uses.get(0).getString("gmbilltype"));
        assertEquals(orgA.getPkValue(), uses.get(0).getLong("gmorgid"));
        assertEquals(new BigDecimal("42.00"), uses.get(0).getBigDecimal("gmadvancequota"));
        // Available USD quota drops by the same advance: 1000 − 42 = 958.
        assertAmount("958", GmData.load("gm_guaranteequota", quota.getPkValue()).getBigDecimal("availablequota"));
        // Submit leaves the application in status B.
        assertEquals("B", GmData.load(APPLY, apply.getPkValue()).getString("billstatus"));
    }

    @Test
    void auditCopiesTheChangeOntoTheContractAndKeepsItsHistory() {
        DynamicObject pledge = GmData.pledge("PL-1", "1000", "0");
        // Starts in status B so audit can run directly, and each value differs from the contract's
        // so that every copied field shows up in the loop below.
        DynamicObject apply = GmData.set(GmData.changeApply("GA-1", contract, "2000"), "billstatus", "B",
                "creditortype", "bd_bizpartner", "creditor", 7L, "creditortext", "New Bank", "currency", GmData.currency("USD"),
                "dutyamount", BigDecimal.TEN, "guarantee", GmData.named("bd_guaranteekind", "Kind"),
                "guaranteeway", ",ensure,pledge,", "guaranteelimit", "2y", "isneedreg", true, "description", "new");
        GmData.row(apply, "pletgageentity", "p_pleg", pledge, "p_amount", new BigDecimal("500"));
        GmData.save(apply);

        assertTrue(GmData.run("audit", APPLY, apply).isSuccess());

        DynamicObject changed = GmData.load(CONTRACT, contract.getPkValue());
        DynamicObject stored = GmData.load(APPLY, apply.getPkValue());
        // References are compared by primary key, since the contract and the application each hold
        // their own loaded objects for the same base data.
        for (String field : GuaranteeContractHelper.CHANGEFIELDS) {
            Object want = stored.get(field), got = changed.get(field);
            assertEquals(want instanceof DynamicObject ref ? ref.getPkValue() : want,
                    got instanceof DynamicObject ref ? ref.getPkValue() : got, field);
        }
        DynamicObject copiedRow = changed.getDynamicObjectCollection("pletgageentity").get(0);
        assertEquals(pledge.getPkValue(), copiedRow.getDynamicObject("p_pleg").getPkValue());
        assertAmount("500", copiedRow.getBigDecimal("p_amount"));
        // After the change is applied the contract is back to registered.
        assertEquals("registered", changed.getString("bizstatus"));
        // The last change history of the application holds the contract as it was before audit, so
        // its amount is still the old 1000 rather than 2000.
        DynamicObject history = BillChangeHistoryHelper.deserializeBillInfo(
                BillChangeHistoryHelper.getLastChangeHistory((Long) apply.getPkValue(), APPLY));
        assertAmount("1000", history.getBigDecimal("amount"));
        // Audit leaves the application in status C.
        assertEquals("C", GmData.load(APPLY, apply.getPkValue()).getString("billstatus"));
    }

    /**
     * Two audited change applications for the same contract differ only by createtime; unaudit
     * accepts only the one created last.
     */
    @Test
    void unauditTakesOnlyTheLatestChangeApplication() {
        DynamicObject older = GmData.changeApply("GA-1", contract, "1500");
        older.set("billstatus", "C");
        older.set("createtime", GmData.date("2024-02-01"));
        GmData.save(older);
        DynamicObject newer = GmData.changeApply("GA-2", contract, "1800");
        newer.set("billstatus", "C");
        newer.set("createtime", GmData.date("2024-03-01"));
        GmData.save(newer);

        // The February application is refused with the single message that only the latest record
        // may be unaudited.
        assertEquals(List.of("变更申请只能反审核最新的记录"), GmData.texts(GmData.run("unaudit", APPLY, older)));
        assertTrue(GmData.run("unaudit", APPLY, newer).isSuccess());
        // Unaudit returns the newer application to status A.
        assertEquals("A", GmData.load(APPLY, newer.getPkValue()).getString("billstatus"));
    }

    @Test
    void deleteOfChangeApplicationPutsItsContractBackToDoing() {
        DynamicObject apply = GmData.save(GmData.changeApply("GA-1", contract, "1500"));
        // The contract is put into changing by hand, and an audited use of it is stored, before
        // the delete runs.
        contract.set("bizstatus", "changing");
        GmData.save(contract);
        GmData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C");

        assertTrue(GmData.run("delete", APPLY, apply).isSuccess());

        assertNull(GmData.load(APPLY, apply.getPkValue()));
        // With that audited use on file, deleting the change application sets the contract to
        // doing, not back to registered.
        assertEquals("doing", GmData.load(CONTRACT, contract.getPkValue()).getString("bizstatus"));
    }
}
