package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.APPLY;
import static kd.tmc.gm.business.GmData.CONTRACT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

class GuaranteeApplyOperationTest {

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject cny;
    private DynamicObject contract;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        orgA = GmData.named("bos_org", "Org A");
        orgB = GmData.named("bos_org", "Org B");
        cny = GmData.currency("CNY");
        contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        contract.set("billstatus", "C");
        contract.set("bizstatus", "registered");
        GmData.save(contract);
    }

    @Test
    void saveOfChangeApplicationMarksItsContractChanging() {
        DynamicObject apply = GmData.changeApply("GA-1", contract, "1500");
        DynamicObject second = apply.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        second.set("a_guaranteetype", "tmc_org");
        second.set("a_guaranteeorg", orgB.getPkValue());
        second.set("a_guaranteeorgtext", "Org B");

        OperationResult result = OperationRunner.execute("save", APPLY, new DynamicObject[]{apply},
                OperateOption.create());

        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        assertEquals("changing", GmData.load(CONTRACT, contract.getPkValue()).getString("bizstatus"));
        DynamicObject stored = GmData.load(APPLY, apply.getPkValue());
        assertEquals("tmc_org", stored.getString("guaranteetype"));
        assertEquals(orgA.getPkValue(), stored.getLong("guaranteeorg"));
        assertEquals("Org A...", stored.getString("guaranteeorgtext"));
    }

    @Test
    void submitWritesQuotaUseInTheQuotaCurrency() {
        DynamicObject usd = GmData.currency("USD");
        GmData.rate(cny, usd, "0.14");
        DynamicObject quota = GmData.quota(orgA, usd, "1000", null);
        DynamicObject apply = GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "300");
        apply.set("applytype", "add");
        apply.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        GmData.save(apply);

        OperationResult result = GmData.run("submit", APPLY, apply.getPkValue());

        assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteequotause",
                "gmbilltype,gmorgid,gmadvancequota", new QFilter[]{new QFilter("gmbillid", "=", apply.getPkValue())});
        assertEquals(1, uses.size());
        assertEquals(APPLY, uses.get(0).getString("gmbilltype"));
        assertEquals(orgA.getPkValue(), uses.get(0).getLong("gmorgid"));
        assertEquals(new BigDecimal("42.00"), uses.get(0).getBigDecimal("gmadvancequota"));
        DynamicObject recomputed = GmData.load("gm_guaranteequota", quota.getPkValue());
        assertEquals(0, new BigDecimal("958").compareTo(recomputed.getBigDecimal("availablequota")));
        assertEquals("B", GmData.load(APPLY, apply.getPkValue()).getString("billstatus"));
    }

    @Test
    void auditCopiesTheChangeOntoTheContractAndKeepsItsHistory() {
        DynamicObject pledge = GmData.pledge("PL-1", "1000", "0");
        DynamicObject apply = GmData.changeApply("GA-1", contract, "2000");
        apply.set("billstatus", "B");
        DynamicObject pledgeRow = apply.getDynamicObjectCollection("pletgageentity").addNew();
        pledgeRow.set("p_pleg", pledge);
        pledgeRow.set("p_amount", new BigDecimal("500"));
        GmData.save(apply);

        assertTrue(GmData.run("audit", APPLY, apply.getPkValue()).isSuccess());

        DynamicObject changed = GmData.load(CONTRACT, contract.getPkValue());
        assertEquals(0, new BigDecimal("2000").compareTo(changed.getBigDecimal("amount")));
        assertEquals(cny.getPkValue(), changed.getDynamicObject("currency").getPkValue());
        DynamicObject copiedRow = changed.getDynamicObjectCollection("pletgageentity").get(0);
        assertEquals(pledge.getPkValue(), copiedRow.getDynamicObject("p_pleg").getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo(copiedRow.getBigDecimal("p_amount")));
        assertEquals("registered", changed.getString("bizstatus"));
        DynamicObject history = BillChangeHistoryHelper.deserializeBillInfo(
                BillChangeHistoryHelper.getLastChangeHistory((Long) apply.getPkValue(), APPLY));
        assertEquals(0, new BigDecimal("1000").compareTo(history.getBigDecimal("amount")));
        assertEquals("C", GmData.load(APPLY, apply.getPkValue()).getString("billstatus"));
    }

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

        assertEquals(List.of("变更申请只能反审核最新的记录"), GmData.texts(GmData.run("unaudit", APPLY, older.getPkValue())));
        assertTrue(GmData.run("unaudit", APPLY, newer.getPkValue()).isSuccess());
        assertEquals("A", GmData.load(APPLY, newer.getPkValue()).getString("billstatus"));
    }

    @Test
    void deleteOfChangeApplicationPutsItsContractBackToDoing() {
        DynamicObject apply = GmData.changeApply("GA-1", contract, "1500");
        GmData.save(apply);
        contract.set("bizstatus", "changing");
        GmData.save(contract);
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("gm_guaranteeuse");
        use.set("gcontract", contract);
        use.set("billstatus", "C");
        GmData.save(use);

        assertTrue(GmData.run("delete", APPLY, apply.getPkValue()).isSuccess());

        assertNull(GmData.load(APPLY, apply.getPkValue()));
        assertEquals("doing", GmData.load(CONTRACT, contract.getPkValue()).getString("bizstatus"));
        assertFalse(QueryServiceHelper.exists(APPLY, new QFilter[]{new QFilter("billno", "=", "GA-1")}));
    }
}
