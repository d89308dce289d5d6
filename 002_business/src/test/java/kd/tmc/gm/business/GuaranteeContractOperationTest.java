/*
 * Runs the guarantee contract's save, submit, unsubmit, unaudit, close and reopen operations. The
 * tests check the messages returned and what the operations write onto the contract, the quota,
 * the pledge bill and quota use records. Submit and unsubmit are paired: what submit occupies on
 * quota and pledges, unsubmit gives back. Both sides are read from storage after each call.
 */
package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.CONTRACT;
import static kd.tmc.gm.business.GmData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class GuaranteeContractOperationTest extends GmData.Parties {

    /**
     * The first save has no guaranteed party and a creditor name that matches no business partner,
     * so it is refused with both messages. The second save resolves the typed names to the
     * partner's id.
     */
    @Test
    void saveRefusesEmptyGuaranteedEntryAndResolvesTypedPartyNames() {
        DynamicObject partner = GmData.named("bd_bizpartner", "ACME");
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, null, cny, "1000");
        contract.set("creditortype", "bd_bizpartner");
        contract.set("creditortext", "Nobody");

        OperationResult refused = GmData.runOn("save", CONTRACT, contract);
        assertFalse(refused.isSuccess());
        assertEquals(List.of("请填写“被担保人分录信息”。", "债权人对应的基础资料不存在，请检查。"), GmData.texts(refused));
        // The refused save must not have stored the bill.
        assertFalse(QueryServiceHelper.exists(CONTRACT, new QFilter[]{new QFilter("billno", "=", "GC-1")}));

        // The padded name " ACME " still resolves to the partner, so the name lookup tolerates
        // surrounding spaces.
        GmData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "bd_bizpartner", "b_guaranteedorgtext", " ACME ",
                "b_gamount", new BigDecimal("1000"));
        contract.set("creditortext", "ACME");
        assertTrue(GmData.runOn("save", CONTRACT, contract).isSuccess());

        DynamicObject stored = GmData.load(CONTRACT, contract.getPkValue());
        // The creditor and the guaranteed row both now hold the primary key of the partner found
        // by name.
        assertEquals(partner.getPkValue(), stored.getLong("creditor"));
        assertEquals(partner.getPkValue(), stored.getDynamicObjectCollection("entry_guaranteedorg").get(0)
                .getLong("b_guaranteedorg"));
    }

    @Test
    void submitOccupiesQuotaPledgesAndClearsEntriesOfUnusedWays() {
        DynamicObject usd = GmData.currency("USD");
        GmData.rate(cny, usd, "0.14");
        // A USD quota of 5000 with rate 0.14: the 1000 CNY contract occupies 1000 × 0.14 = 140 USD
        // of it.
        DynamicObject quota = GmData.quota(orgA, usd, "5000", null);
        // The pledge is worth 1000 and already has 100 pledged; the 300 row raises the pledged
        // total to 400.
        DynamicObject pledge = GmData.pledge("PL-1", "1000", "100");
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        // Only ensure and pledge are ways of this contract, so on submit the mortgage entity's row
        // is cleared while the ensure row stays.
        contract.set("guaranteeway", ",ensure,pledge,");
        contract.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        contract.getDynamicObjectCollection("ensureentity").addNew().set("e_amount", new BigDecimal("700"));
        contract.getDynamicObjectCollection("morentity").addNew().set("m_amount", new BigDecimal("500"));
        GmData.row(contract, "pletgageentity", "p_pleg", pledge, "p_amount", new BigDecimal("300"));
        GmData.save(contract);

        OperationResult result = GmData.run("submit", CONTRACT, contract);

        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        // There is no warning either: ensure 700 plus pledge 300 equals the 1000 contract amount,
        // and the cleared mortgage row of 500 does not count.
        assertEquals(List.of(), GmData.texts(result));
        DynamicObject stored = GmData.load(CONTRACT, contract.getPkValue());
        assertEquals("B", stored.getString("billstatus"));
        assertEquals(0, stored.getDynamicObjectCollection("morentity").size());
        assertEquals(1, stored.getDynamicObjectCollection("ensureentity").size());
        // Submit fills the guaranteed row's text from the org's name.
        assertEquals("Org B", stored.getDynamicObjectCollection("entry_guaranteedorg").get(0)
                .getString("b_guaranteedorgtext"));
        assertAmount("140", GmData.load("gm_guaranteequota", quota.getPkValue()).getBigDecimal("usedquota"));
        assertAmount("400", GmData.load("gm_pledgebill", pledge.getPkValue()).getBigDecimal("totalpledgevalue"));
    }

    @Test
    void unsubmitPutsBackWhatSubmitPledgedAndOccupied() {
        // The pledge starts with nothing pledged, so after unsubmit its total can be compared with
        // zero.
        DynamicObject pledge = GmData.pledge("PL-1", "1000", "0");
        DynamicObject quota = GmData.quota(orgA, cny, "1000", null);
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        contract.set("guaranteeway", ",pledge,");
        contract.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        GmData.row(contract, "pletgageentity", "p_pleg", pledge, "p_amount", new BigDecimal("300"));
        GmData.save(contract);
        // Submit must succeed first so that unsubmit has pledged value and quota use to release.
        assertTrue(GmData.run("submit", CONTRACT, contract).isSuccess());

        assertTrue(GmData.run("unsubmit", CONTRACT, contract).isSuccess());

        DynamicObject released = GmData.load("gm_pledgebill", pledge.getPkValue());
        // The pledged total returns to 0, the pledge value stays 1000 and the pledge is marked
        // released.
        assertAmount("0", released.getBigDecimal("totalpledgevalue"));
        assertAmount("1000", released.getBigDecimal("pledgevalue"));
        assertEquals("released", released.getString("pledgestatus"));
        // The contract's quota use rows are deleted, and the quota is recomputed to fully
        // available.
        assertFalse(QueryServiceHelper.exists("gm_guaranteequotause",
                new QFilter[]{new QFilter("gmbillid", "=", contract.getPkValue())}));
        DynamicObject recomputed = GmData.load("gm_guaranteequota", quota.getPkValue());
        assertAmount("1000", recomputed.getBigDecimal("availablequota"));
        assertAmount("0", recomputed.getBigDecimal("usedquota"));
        // Unsubmit returns the contract to status A.
        assertEquals("A", GmData.load(CONTRACT, contract.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedWhileBusinessBillsUseTheContract() {
        DynamicObject contract = GmData.registered(GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000"));
        // A form meta row gives the bill type the display name that the refusal message prints.
        GmData.save("bos_formmeta", "number", "gm_letterofguarantee", "name", "开函");
        for (String billNo : new String[]{"LG-1", "LG-2"}) {
            GmData.save("gm_guaranteeuse", "gcontract", contract, "gsrcbilltype", "gm_letterofguarantee",
                    "gsrcbillno", billNo);
        }

        OperationResult result = GmData.run("unaudit", CONTRACT, contract);

        // A single message names the form and lists both referencing bill numbers joined by a
        // comma, and the contract stays audited.
        assertEquals(List.of("已被业务单据开函:LG-1,LG-2引用，不能反审核。"), GmData.texts(result));
        assertEquals("C", GmData.load(CONTRACT, contract.getPkValue()).getString("billstatus"));
    }

    @Test
    void closeTakesOnlyAuditedOpenContractsAndReopenOnlyClosedOnes() {
        // An unaudited contract already marked closed, so that both close refusals come from one
        // run.
        DynamicObject closed = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        closed.set("bizstatus", "closed");
        GmData.save(closed);
        DynamicObject open = GmData.registered(GmData.bill(CONTRACT, "GC-2", orgA, orgB, cny, "1000"));
        // Reopening a contract that is not closed succeeds and leaves its status registered.
        assertTrue(GmData.run("billunclose", CONTRACT, open).isSuccess());
        assertEquals("registered", GmData.load(CONTRACT, open.getPkValue()).getString("bizstatus"));

        assertEquals(List.of("单据状态非已审核，不允许关闭。", "担保合同已关闭，不允许关闭。"),
                GmData.texts(GmData.run("billclose", CONTRACT, closed)));
        assertTrue(GmData.run("billclose", CONTRACT, open).isSuccess());
        DynamicObject stored = GmData.load(CONTRACT, open.getPkValue());
        assertEquals("closed", stored.getString("bizstatus"));
        // Closing keeps the previous business status in oldbizstatus.
        assertEquals("registered", stored.getString("oldbizstatus"));
    }
}
