/*
 * Covers the refusal and warning branches of the guarantee contract's submit and unaudit
 * validators by comparing the exact messages, in order, that each run returns. Contracts are built
 * through GmData and stored, then submitted or unaudited, and their texts are read. One test also
 * checks message levels. Another shows how a linked application's advance changes the quota amount
 * check.
 */
package kd.tmc.gm.business;

import static kd.tmc.gm.business.GmData.CONTRACT;
import static kd.tmc.gm.business.GmData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Rule branches of the contract's submit and unaudit validators. */
class GuaranteeContractRulesTest extends GmData.Parties {

    @Test
    void submitRefusesCreditorAsGuaranteedAndEndNotAfterBegin() {
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        // The creditor orgB is also the guaranteed party of row 1, and the end date 2024-01-01 is
        // not after the begin date.
        GmData.set(contract, "creditortype", "tmc_org", "creditor", orgB.getPkValue(), "enddate", GmData.date("2024-01-01"));
        GmData.save(contract);

        assertEquals(List.of("被担保人分录第1行中被担保人和债权人不能相同。", "担保结束日期必须大于担保开始日期。"),
                GmData.texts(GmData.run("submit", CONTRACT, contract)));
    }

    @Test
    void submitChecksPledgeRowsAndWarnsOnAmounts() {
        DynamicObject missing = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        // The mortgage way with a row that names no collateral is refused with a single message.
        missing.set("guaranteeway", ",mortgage,");
        missing.getDynamicObjectCollection("morentity").addNew().set("m_amount", new BigDecimal("1000"));
        GmData.save(missing);
        assertEquals(List.of("担保信息中的抵质押物为空，不允许提交。"),
                GmData.texts(GmData.run("submit", CONTRACT, missing)));

        DynamicObject pledge = GmData.pledge("PL-1", "400", "0");
        // A pledge worth 400, left in status B so that it is not audited.
        pledge.set("billstatus", "B");
        GmData.save(pledge);
        DynamicObject unaudited = GmData.bill(CONTRACT, "GC-2", orgA, orgB, cny, "1000");
        unaudited.set("guaranteeway", ",pledge,");
        GmData.row(unaudited, "pletgageentity", "p_pleg", pledge, "p_amount", new BigDecimal("500"));
        GmData.save(unaudited);
        OperationResult result = GmData.run("submit", CONTRACT, unaudited);
        // Two warnings and then one error: rows sum to 500, not the contract's 1000; the pledge
        // value 400 is less than the row's 500; and the pledge is not audited.
        assertEquals(List.of("warning", "warning", "error"),
                result.getMessages().stream().map(OperationResult.Message::level).toList());
        assertEquals(List.of("担保信息中的金额之和不等于担保合约金额", "抵质押物PL-1的可抵押价值小于当前抵押价值。",
                "担保信息中所选的抵质押物非已审核状态或已被注销，请修改后再提交。"), GmData.texts(result));
    }

    @Test
    void submitAddsUpGuaranteedRowsOnOneQuotaAndMatchesGuarantorQuotaOrg() {
        // Two guaranteed rows of 600 and 500 share a 1000 quota, so their 1100 exceeds it and row
        // 2 is refused. The guarantor row uses a quota made for orgB, not orgA, and is refused as
        // well.
        DynamicObject guaranteedQuota = GmData.quota(orgA, cny, "1000", orgB);
        DynamicObject foreignQuota = GmData.quota(orgB, cny, "5000", null);
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1100");
        contract.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", foreignQuota);
        GmData.set(contract.getDynamicObjectCollection("entry_guaranteedorg").get(0), "b_gamount", new BigDecimal("600"),
                "b_guaranteequota", guaranteedQuota);
        GmData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "tmc_org", "b_guaranteedorg", orgB.getPkValue(),
                "b_gamount", new BigDecimal("500"), "b_guaranteequota", guaranteedQuota);
        GmData.save(contract);

        assertEquals(List.of("担保人分录第1行担保额度单控制对象或担保人不符合，请重新选择。",
                "被担保人分录第2行担保额度金额不足，请重新选择。"),
                GmData.texts(GmData.run("submit", CONTRACT, contract)));
    }

    @Test
    void submitDeductsTheQuotaItsApplicationHolds() {
        // Only 300 of 1000 is available because application GA-1 holds an advance of 700 on this
        // quota.
        DynamicObject quota = GmData.quota(orgA, cny, "1000", null);
        quota.set("availablequota", new BigDecimal("300"));
        GmData.save(quota);
        DynamicObject apply = GmData.bill(GmData.APPLY, "GA-1", orgA, orgB, cny, "700");
        GmData.save(apply);
        GmData.save("gm_guaranteequotause", "gmguaranteequota", quota, "gmbilltype", GmData.APPLY,
                "gmbillid", apply.getPkValue(), "gmorgtype", "tmc_org", "gmorgid", orgA.getPkValue(),
                "gmadvancequota", new BigDecimal("700"));
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "900");
        contract.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", quota);
        GmData.save(contract);
        // Without a link to the application, the 900 contract exceeds the 300 available.
        assertEquals(List.of("担保人分录第1行担保额度金额不足，请重新选择。"),
                GmData.texts(GmData.run("submit", CONTRACT, contract)));

        // The submit loads the source application through applybill (its selector has no applybillno).
        contract.set("applybill", apply);
        GmData.save(contract);
        // With the link, the application's advance counts toward the check: 300 + 700 = 1000
        // covers 900, leaving 100 after submit.
        assertTrue(GmData.run("submit", CONTRACT, contract).isSuccess());
        // The contract's use of 900 replaces the application's advance of 700.
        assertAmount("100", GmData.load("gm_guaranteequota", quota.getPkValue()).getBigDecimal("availablequota"));
    }

    @Test
    void submitWithoutARateReturnsOnlyTheRateMessage() {
        DynamicObject usd = GmData.currency("USD");
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        // Both quotas are in USD with no CNY to USD rate, so the rate message comes once per quota
        // and nothing else is reported.
        GmData.save(GmData.onQuotas(contract, GmData.quota(orgA, usd, "1000", null), GmData.quota(orgA, usd, "1000", orgB)));

        assertEquals(Collections.nCopies(2, "没有找到CNY币别和USD币别的转换汇率。"),
                GmData.texts(GmData.run("submit", CONTRACT, contract)));
    }

    @Test
    void unauditIsRefusedForRunningContractsCounterPledgesAndChangeApplications() {
        DynamicObject contract = GmData.bill(CONTRACT, "GC-1", orgA, orgB, cny, "1000");
        // An audited contract whose business status is doing.
        GmData.save(GmData.set(contract, "billstatus", "C", "bizstatus", "doing", "isneedreg", true));
        DynamicObject counterPledge = GmData.pledge("PL-9", "100", "0");
        // A counter pledge in status B, tied to this contract through sourcebillid and billsource.
        GmData.save(GmData.set(counterPledge, "billstatus", "B", "sourcebillid", contract.getPkValue(), "billsource", CONTRACT));
        // A change application on the contract gives the third refusal.
        GmData.save(GmData.changeApply("GA-1", contract, "1200"));

        // Three messages, in order: the contract is running or closed, counter pledge PL-9 is
        // submitted, and a change application exists.
        assertEquals(List.of("担保合同在执行中或已关闭，不允许反审核。", "反担保生成的抵质押物[PL-9]已提交，不允许反审核。",
                "存在变更申请单，不允许反审核。"), GmData.texts(GmData.run("unaudit", CONTRACT, contract)));
    }
}
