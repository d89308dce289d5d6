package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.CONTRACT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class GuaranteeContractOperationTest {

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        orgA = GmData.named("bos_org", "Org A");
        orgB = GmData.named("bos_org", "Org B");
        cny = GmData.currency("CNY");
    }

    @Test
    void saveRefusesEmptyGuaranteedEntryAndResolvesTypedPartyNames() {
        DynamicObject partner = GmData.named("bd_bizpartner", "ACME");
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, null, cny, "1000");
        contract.set("creditortype", "bd_bizpartner");
        contract.set("creditortext", "Nobody");

        OperationResult refused = OperationRunner.execute("save", CONTRACT, new DynamicObject[]{contract},
                OperateOption.create());
        assertFalse(refused.isSuccess());
        assertEquals(List.of("请填写“被担保人分录信息”。", "债权人对应的基础资料不存在，请检查。"), GmData.texts(refused));
        assertFalse(QueryServiceHelper.exists(CONTRACT, new QFilter[]{new QFilter("billno", "=", "GC-1")}));

        DynamicObject row = contract.getDynamicObjectCollection("entry_guaranteedorg").addNew();
        row.set("b_reguaranteetype", "bd_bizpartner");
        row.set("b_guaranteedorgtext", " ACME ");
        row.set("b_gamount", new BigDecimal("1000"));
        contract.set("creditortext", "ACME");
        assertTrue(OperationRunner.execute("save", CONTRACT, new DynamicObject[]{contract}, OperateOption.create())
                .isSuccess());

        DynamicObject stored = GmData.load(CONTRACT, contract.getPkValue());
        assertEquals(partner.getPkValue(), stored.getLong("creditor"));
        assertEquals(partner.getPkValue(), stored.getDynamicObjectCollection("entry_guaranteedorg").get(0)
                .getLong("b_guaranteedorg"));
    }

    @Test
    void submitChecksQuotaAndClearsEntriesOfUnusedWays() {
        DynamicObject quota = GmData.quota(orgA, cny, "5000", null);
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        contract.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        contract.getDynamicObjectCollection("ensureentity").addNew().set("e_amount", new BigDecimal("1000"));
        contract.getDynamicObjectCollection("morentity").addNew().set("m_amount", new BigDecimal("500"));
        GmData.save(contract);

        OperationResult result = GmData.run("submit", CONTRACT, contract.getPkValue());

        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        assertEquals(List.of(), GmData.texts(result));
        DynamicObject stored = GmData.load(CONTRACT, contract.getPkValue());
        assertEquals("B", stored.getString("billstatus"));
        assertEquals(0, stored.getDynamicObjectCollection("morentity").size());
        assertEquals(1, stored.getDynamicObjectCollection("ensureentity").size());
        assertEquals("Org B", stored.getDynamicObjectCollection("entry_guaranteedorg").get(0)
                .getString("b_guaranteedorgtext"));
    }

    @Test
    void unsubmitReleasesPledgesAndRemovesQuotaUse() {
        DynamicObject pledge = GmData.pledge("PL-1", "1000", "300");
        DynamicObject quota = GmData.quota(orgA, cny, "1000", null);
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        contract.set("billstatus", "B");
        contract.set("guaranteeway", ",pledge,");
        DynamicObject pledgeRow = contract.getDynamicObjectCollection("pletgageentity").addNew();
        pledgeRow.set("p_pleg", pledge);
        pledgeRow.set("p_amount", new BigDecimal("300"));
        GmData.save(contract);
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("gm_guaranteequotause");
        use.set("gmguaranteequota", quota);
        use.set("gmbilltype", CONTRACT);
        use.set("gmbillid", contract.getPkValue());
        use.set("gmactualquota", new BigDecimal("400"));
        GmData.save(use);

        assertTrue(GmData.run("unsubmit", CONTRACT, contract.getPkValue()).isSuccess());

        DynamicObject released = GmData.load("gm_pledgebill", pledge.getPkValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(released.getBigDecimal("totalpledgevalue")));
        assertEquals(0, new BigDecimal("1000").compareTo(released.getBigDecimal("pledgevalue")));
        assertEquals("released", released.getString("pledgestatus"));
        assertFalse(QueryServiceHelper.exists("gm_guaranteequotause",
                new QFilter[]{new QFilter("gmbillid", "=", contract.getPkValue())}));
        DynamicObject recomputed = GmData.load("gm_guaranteequota", quota.getPkValue());
        assertEquals(0, new BigDecimal("1000").compareTo(recomputed.getBigDecimal("availablequota")));
        assertEquals(0, BigDecimal.ZERO.compareTo(recomputed.getBigDecimal("usedquota")));
        assertEquals("A", GmData.load(CONTRACT, contract.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedWhileBusinessBillsUseTheContract() {
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        contract.set("billstatus", "C");
        GmData.save(contract);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("number", "gm_letterofguarantee");
        form.set("name", "开函");
        GmData.save(form);
        for (String billNo : new String[]{"LG-1", "LG-2"}) {
            DynamicObject use = BusinessDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            use.set("gcontract", contract);
            use.set("gsrcbilltype", "gm_letterofguarantee");
            use.set("gsrcbillno", billNo);
            GmData.save(use);
        }

        OperationResult result = GmData.run("unaudit", CONTRACT, contract.getPkValue());

        assertEquals(List.of("已被业务单据开函:LG-1,LG-2引用，不能反审核。"), GmData.texts(result));
        assertEquals("C", GmData.load(CONTRACT, contract.getPkValue()).getString("billstatus"));
    }

    @Test
    void closeTakesOnlyAuditedOpenContracts() {
        DynamicObject closed = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        closed.set("bizstatus", "closed");
        GmData.save(closed);
        DynamicObject open = GmData.bill(CONTRACT, "GC-2", orgA, orgB, cny, "1000");
        open.set("billstatus", "C");
        open.set("bizstatus", "registered");
        GmData.save(open);

        assertEquals(List.of("单据状态非已审核，不允许关闭。", "担保合同已关闭，不允许关闭。"),
                GmData.texts(GmData.run("billclose", CONTRACT, closed.getPkValue())));
        assertTrue(GmData.run("billclose", CONTRACT, open.getPkValue()).isSuccess());
        DynamicObject stored = GmData.load(CONTRACT, open.getPkValue());
        assertEquals("closed", stored.getString("bizstatus"));
        assertEquals("registered", stored.getString("oldbizstatus"));
    }
}
