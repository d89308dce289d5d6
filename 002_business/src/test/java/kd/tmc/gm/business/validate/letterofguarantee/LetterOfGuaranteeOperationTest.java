/*
 * Runs each letter-of-guarantee operation through GmData's runner and compares the validators'
 * messages, in order via texts, with the stored billstatus and bizstatus. The letter helper stores
 * a letter in a given bill and business status, bizStatus reads the status back from the store,
 * and link records a bill-tracker row from a letter to a pay bill. Stored state is reset before
 * each test.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import static kd.tmc.gm.business.GmData.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.gm.business.GmData;

/** The letter-of-guarantee operations through the runner, with the validators the metadata registers. */
class LetterOfGuaranteeOperationTest {

    private static final String LG = "gm_letterofguarantee";

    @BeforeEach
    void reset() {
        GmData.reset();
    }

    @Test
    void saveNeedsInstitutionAndCurrency() {
        DynamicObject letter = BusinessDataServiceHelper.newDynamicObject(LG);
        // runOn works on an object that is not yet saved. Both missing required fields are
        // reported in field order, and a failed save stores nothing.
        assertEquals(List.of("请填写“合作金融机构”。", "请填写“币别”。"), texts(GmData.runOn("save", LG, letter)));
        assertFalse(QueryServiceHelper.exists(LG, new QFilter[0]));

        letter.set("finorginfo", GmData.save("bd_finorginfo", "name", "Bank"));
        letter.set("currency", GmData.save("bd_currency", "name", "CNY"));
        // Once both fields are filled, the save stores exactly one letter.
        assertTrue(GmData.runOn("save", LG, letter).isSuccess());
        assertEquals(1, QueryServiceHelper.query(LG, "id", new QFilter[0]).size());
    }

    @Test
    void submitChecksBeneficiaryReissueFundAndDates() {
        // The bad letter fails five separate checks in order: no beneficiary row, a reissue with
        // no local reissue bank, a reissue fee rate of zero, unfrozen funds with no bank, and an
        // expiry date before the start date.
        DynamicObject bad = GmData.save(LG, "billstatus", "A", "isreissue", true, "reissuebankfeerate", BigDecimal.ZERO,
                "issuebankfeerate", new BigDecimal("0.01"), "hasunfrozenfund", true,
                "startdate", new Date(2000), "expiredate", new Date(1000));
        assertEquals(List.of("请按要求填写“保函受益人”。", "银行转开时,当地转开行字段不能为空。",
                "银行转开时,开立银行保函费率必须大于0。", "有解活资金为是时,解活资金对应银行字段不能为空。",
                "开函到期日应该是晚于等于开函开始日。"), texts(run("submit", bad)));

        // Equal start and expiry dates pass, because expiry only has to be on or after the start.
        DynamicObject good = GmData.save(LG, "billstatus", "A", "startdate", new Date(1000), "expiredate", new Date(1000));
        // One row with a text beneficiary satisfies the beneficiary check. The row is saved again
        // so the stored bill has it before submit.
        good.getDynamicObjectCollection("entryentity").addNew().set("e_textbeneficiary", "Buyer");
        GmData.save(good);
        assertTrue(run("submit", good).isSuccess());
        // Submit moves billstatus from "A" to "B".
        assertEquals("B", DataStore.load(LG, good.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditNeedsRegisteredLetterWithoutChangeApplyOrReceiveLetter() {
        // Plain and draftReceived are expected to pass. Changed has a change apply, received has a
        // receive letter in status "B", and registering is not yet registered. The receive letter
        // in status "A" does not block.
        DynamicObject plain = letter("C", "registered");
        DynamicObject changed = letter("C", "registered");
        GmData.save("gm_letterofguaapply", "letterofguarantee", changed);
        DynamicObject received = letter("C", "registered");
        GmData.save("gm_receiveletter", "sourcebillid", received.getPkValue(), "sourcebilltype", LG, "billstatus", "B");
        DynamicObject draftReceived = letter("C", "registered");
        GmData.save("gm_receiveletter", "sourcebillid", draftReceived.getPkValue(), "sourcebilltype", LG, "billstatus", "A");
        DynamicObject registering = letter("C", "registering");

        // Plain adds no message. The other three each add one, in the order of the bills passed,
        // as the billPkId check below confirms.
        OperationResult result = run("unaudit", plain, changed, received, registering);
        assertEquals(List.of("存在改函申请，不允许做反审核。", "已生成非暂存状态的收函单，不能反审核。",
                "业务状态为已登记的开函单才允许反审核。"), texts(result));
        assertEquals(List.of(changed.getPkValue(), received.getPkValue(), registering.getPkValue()),
                result.getMessages().stream().map(OperationResult.Message::billPkId).toList());

        assertTrue(run("unaudit", plain, draftReceived).isSuccess());
        // A successful unaudit returns the letter to billstatus "A".
        assertEquals("A", DataStore.load(LG, draftReceived.getPkValue()).getString("billstatus"));
    }

    @Test
    void cancelAndUncancelCheckAndSetBizStatus() {
        DynamicObject letter = GmData.save(LG, "billstatus", "C", "bizstatus", "registered", "amount", BigDecimal.TEN);
        assertTrue(run("cancel", letter).isSuccess());
        DynamicObject stored = DataStore.load(LG, letter.getPkValue());
        // Cancel sets bizstatus to cancelled and records 1 as cancelledby plus a cancel time. The
        // amount stays unchanged.
        assertEquals(Arrays.asList("cancelled", 1L, BigDecimal.TEN),
                Arrays.asList(stored.get("bizstatus"), stored.get("cancelledby"), stored.get("amount")));
        assertNotNull(stored.get("cancelledtime"));
        // A second cancel is refused because the letter is no longer registered.
        assertEquals(List.of("业务状态非已登记状态，不能注销。"), texts(run("cancel", letter)));

        assertTrue(run("uncancel", letter).isSuccess());
        stored = DataStore.load(LG, letter.getPkValue());
        // Uncancel restores "registered" and clears both cancel fields to null.
        assertEquals(Arrays.asList("registered", null, null),
                Arrays.asList(stored.get("bizstatus"), stored.get("cancelledby"), stored.get("cancelledtime")));
        assertEquals(List.of("业务状态为非注销状态，不能反注销。"), texts(run("uncancel", letter)));
    }

    @Test
    void claimNeedsAuditedRegisteredLetter() {
        DynamicObject letter = letter("C", "registered");
        assertTrue(run("claim", letter).isSuccess());
        assertEquals("claimed", bizStatus(letter));
        // A letter in billstatus "B" is refused with the same bizstatus message as an already
        // claimed letter, so both the audit and the registered state are needed.
        assertEquals(List.of("业务状态不为已登记，不允许操作索赔。", "业务状态不为已登记，不允许操作索赔。"),
                texts(run("claim", letter("B", "registered"), letter("C", "claimed"))));
    }

    @Test
    void unclaimIsBlockedByLinkedPayBillsNotInStatusG() {
        DynamicObject closedPay = letter("C", "claimed");
        // A linked pay bill in status "G" does not block unclaim, and unclaim returns the letter
        // to registered.
        link(closedPay, GmData.save("cas_paybill", "billno", "PB-0", "billstatus", "G"));
        assertTrue(run("unclaim", closedPay).isSuccess());
        assertEquals("registered", bizStatus(closedPay));

        DynamicObject openPay = letter("C", "claimed");
        link(openPay, GmData.save("cas_paybill", "billno", "PB-1", "billstatus", "B"));
        link(openPay, GmData.save("cas_paybill", "billno", "PB-2", "billstatus", "A"));
        // PB-9 has no tracker link to the letter, so only PB-1 and PB-2 appear, joined in one
        // message.
        GmData.save("cas_paybill", "billno", "PB-9", "billstatus", "B");
        assertEquals(List.of("操作失败，已有下游付款处理单据[PB-1,PB-2]。"), texts(run("unclaim", openPay)));

        assertEquals(List.of("业务状态不为已索赔，不允许操作取消索赔。"), texts(run("unclaim", letter("C", "registered"))));
    }

    @Test
    void claimPayNeedsClaimedLetterThatIsNotIntegrated() {
        // Claim pay passes for an audited, claimed letter.
        assertTrue(run("claimpay", letter("C", "claimed")).isSuccess());
        DynamicObject integrated = letter("B", "claimed");
        integrated.set("eassrcid", "EAS-1");
        GmData.save(integrated);
        // An integrated letter in billstatus "B" gets both refusals, the status message first.
        assertEquals(List.of("业务状态不为已索赔，不允许操作索赔付款。", "集成数据不允许生成付款单。"),
                texts(run("claimpay", integrated)));
    }

    @Test
    void genReceiveLetterTakesOneAuditedCompanyLetter() {
        DynamicObject company = letter("C", "registered");
        company.set("beneficiarytype", "bos_org");
        GmData.save(company);
        DynamicObject other = letter("B", "registered");
        DynamicObject done = letter("C", "registered");
        // Marks the letter as already having generated a receive letter.
        GmData.save(GmData.set(done, "beneficiarytype", "bos_org", "genreceiveletter", true));

        // Two selected rows are refused whatever their state.
        assertEquals(List.of("只能选中一行记录。"), texts(run("genreceiveletter", company, other)));
        // Without the variable (the bill toolbar's reuse) one row of any kind passes.
        assertTrue(run("genreceiveletter", other).isSuccess());
        // With the variable set, the stricter check applies: billstatus "C", beneficiary type
        // bos_org, and no receive letter generated yet. Other fails on the status, and done fails
        // on the flag.
        OperateOption option = OperateOption.create();
        option.setVariableValue("genreceiveletter", "true");
        assertTrue(GmData.run("genreceiveletter", LG, option, company).isSuccess());
        String refusal = "单据状态为已审核、且受益人类型为公司且未生成收函单的才允许生成收函单。";
        assertEquals(List.of(refusal), texts(GmData.run("genreceiveletter", LG, option, other)));
        assertEquals(List.of(refusal), texts(GmData.run("genreceiveletter", LG, option, done)));
    }

    private static OperationResult run(String opKey, DynamicObject... letters) {
        return GmData.run(opKey, LG, letters);
    }

    private static DynamicObject letter(String billStatus, String bizStatus) {
        return GmData.save(LG, "billstatus", billStatus, "bizstatus", bizStatus);
    }

    private static String bizStatus(DynamicObject letter) {
        return DataStore.load(LG, letter.getPkValue()).getString("bizstatus");
    }

    /**
     * Writes a botp_billtracker row with the letter as source and the pay bill as target. Unclaim
     * uses these rows to find pay bills further down the chain.
     */
    private static void link(DynamicObject letter, DynamicObject payBill) {
        GmData.save("botp_billtracker", "sourceentity", LG, "sourceid", letter.getPkValue(),
                "targetentity", "cas_paybill", "targetid", payBill.getPkValue());
    }
}
