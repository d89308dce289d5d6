/*
 * Exercises the refusal branches of the guarantee application's save, submit and unaudit
 * validators by comparing the exact list of messages returned, in order. One test instead checks a
 * successful change submit that rewrites the contract's quota use. A registered 1000 CNY contract
 * is stored before each test. Applications are built either as changes of that contract or
 * standalone with applytype add, and results are read back through GmData and QueryServiceHelper.
 */
package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.APPLY;
import static kd.tmc.gm.business.GmData.CONTRACT;
import static kd.tmc.gm.business.GmData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rule branches of the application's save, submit and unaudit. */
class GuaranteeApplyRulesTest extends GmData.Parties {

    /**
     * Registered contract GC-1 of 1000 CNY, stored fresh before each test.
     */
    private DynamicObject contract;

    @BeforeEach
    void storeContract() {
        contract = GmData.registered(GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000"));
    }

    /**
     * One save yields three messages, in order: the creditor is the guaranteed party of row 1
     * (orgB for both), the application date 2024-02-01 is after the expected begin date, and the
     * end date 2023-12-31 is not after it.
     */
    @Test
    void saveOfNewApplicationChecksDatesAndCreditor() {
        DynamicObject apply = GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "1000");
        GmData.set(apply, "applytype", "add", "creditor", orgB.getPkValue(), "bizdate", GmData.date("2024-02-01"),
                "enddate", GmData.date("2023-12-31"));

        assertEquals(List.of("被担保人分录第1行中被担保人和债权人不能相同。", "申请日期必须小于等于预计担保开始日期。",
                "预计担保结束日期必须大于预计担保开始日期。"), GmData.texts(GmData.runOn("save", APPLY, apply)));
    }

    @Test
    void saveWithAnEndDateButNoBeginDateIsNotRefused() {
        // Covers both a new application and a change application: with begindate cleared and an
        // end date still set, the date rules must not refuse the save.
        for (DynamicObject apply : List.of(GmData.set(GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "1000"), "applytype", "add"),
                GmData.changeApply("GA-2", contract, "1000"))) {
            apply.set("begindate", null);
            OperationResult result = GmData.runOn("save", APPLY, apply);
            assertTrue(result.isSuccess(), GmData.texts(result)::toString);
        }
    }

    /**
     * The stored change application GA-1 blocks a second one, and the contract's audited use gives
     * a duty of 800 × rate 1 = 800, above the new amount of 500.
     */
    @Test
    void saveOfChangeApplicationRefusesASecondChangeAndAnAmountBelowTheDuty() {
        GmData.save(GmData.changeApply("GA-1", contract, "1000"));
        GmData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gdebtbalance", new BigDecimal("800"),
                "gexchrate", BigDecimal.ONE);

        assertEquals(List.of("变更中，请不要重复操作。", "担保合约金额不能小于责任金额。"),
                GmData.texts(GmData.runOn("save", APPLY, GmData.changeApply("GA-2", contract, "500"))));
    }

    @Test
    void submitChecksGuaranteedQuotaStateDatesAndUseOfTheOrg() {
        // The quota is disabled, starts 2024-06-01 and already has 800 used by orgB, leaving 1000
        // − 800 = 200 for an application of 300, so submit fails on state, dates and amount, in
        // that order.
        DynamicObject quota = GmData.quota(orgA, cny, "1000", orgB);
        quota.set("enable", "0");
        quota.set("begindate", GmData.date("2024-06-01"));
        GmData.save(quota);
        GmData.save("gm_guaranteequotause", "gmguaranteequota", quota, "gmorgtype", "tmc_org",
                "gmorgid", orgB.getPkValue(), "gmactualquota", new BigDecimal("800"));
        DynamicObject apply = GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "300");
        apply.set("applytype", "add");
        apply.getDynamicObjectCollection("entry_guaranteedorg").get(0).set("b_guaranteequota", quota);
        GmData.save(apply);

        assertEquals(List.of("被担保人分录第1行担保额度单已关闭或被反审核，请重新选择。",
                "担保开始（结束）日期不在被担保人分录第1行担保额度单日期范围内，请重新选择。",
                "被担保人分录第1行担保额度金额不足，请重新选择。"),
                GmData.texts(GmData.run("submit", APPLY, apply)));
    }

    /**
     * Both quotas are in USD and no CNY to USD rate exists, so each quota yields the same rate
     * message and no other check reports anything.
     */
    @Test
    void submitWithoutARateReturnsOnlyTheRateMessage() {
        DynamicObject usd = GmData.currency("USD");
        DynamicObject apply = GmData.set(GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "300"), "applytype", "add");
        GmData.save(GmData.onQuotas(apply, GmData.quota(orgA, usd, "1000", null), GmData.quota(orgA, usd, "1000", orgB)));

        assertEquals(Collections.nCopies(2, "没有找到CNY币别和USD币别的转换汇率。"),
                GmData.texts(GmData.run("submit", APPLY, apply)));
    }

    @Test
    void submitOfChangeApplicationCountsAndRewritesTheContractsQuotaUse() {
        // The contract already uses 800 of this quota, leaving 200 available.
        DynamicObject quota = GmData.quota(orgA, cny, "1000", null);
        quota.set("availablequota", new BigDecimal("200"));
        GmData.save(quota);
        GmData.save("gm_guaranteequotause", "gmguaranteequota", quota, "gmbilltype", CONTRACT,
                "gmbillid", contract.getPkValue(), "gmorgtype", "tmc_org", "gmorgid", orgA.getPkValue(),
                "gmactualquota", new BigDecimal("800"));
        // A second quota carries a contract use of 1000 with nothing available, and the change
        // application no longer refers to it.
        DynamicObject dropped = GmData.save(GmData.set(GmData.quota(orgB, cny, "1000", orgA), "availablequota", BigDecimal.ZERO));
        GmData.save("gm_guaranteequotause", "gmguaranteequota", dropped, "gmbilltype", CONTRACT,
                "gmbillid", contract.getPkValue(), "gmactualquota", new BigDecimal("1000"));
        DynamicObject apply = GmData.changeApply("GA-1", contract, "900");
        apply.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        GmData.save(apply);

        OperationResult result = GmData.run("submit", APPLY, apply);
        assertTrue(result.isSuccess(), GmData.texts(result)::toString);

        // After submit the kept quota has a single use row, still typed as the contract's,
        // rewritten to the new amount of 900.
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteequotause", "gmbilltype,gmactualquota",
                new QFilter[]{new QFilter("gmguaranteequota", "=", quota.getPkValue())});
        assertEquals(1, uses.size());
        assertEquals(CONTRACT, uses.get(0).getString("gmbilltype"));
        assertAmount("900", uses.get(0).getBigDecimal("gmactualquota"));
        // The kept quota ends at 200 + 800 − 900 = 100 available, and the quota no longer used
        // gets its whole 1000 back.
        assertAmount("100", GmData.load("gm_guaranteequota", quota.getPkValue()).getBigDecimal("availablequota"));
        assertAmount("1000", GmData.load("gm_guaranteequota", dropped.getPkValue()).getBigDecimal("availablequota"));
        assertEquals("changing", GmData.load(CONTRACT, contract.getPkValue()).getString("bizstatus"));
    }

    @Test
    void unauditIsRefusedWhileADownstreamContractIsPastSaved() {
        DynamicObject apply = GmData.bill(APPLY, "GA-1", orgA, orgB, cny, "1000");
        // An audited new application marked as having a contract, and below the registered
        // contract points back to it through applybill.
        GmData.set(apply, "applytype", "add", "billstatus", "C", "ishascontract", true);
        GmData.save(apply);
        contract.set("applybill", apply);
        GmData.save(contract);

        assertEquals(List.of("担保申请单已存在下游担保合同，请先删除下游单据再做反审核。"),
                GmData.texts(GmData.run("unaudit", APPLY, apply)));
    }
}
