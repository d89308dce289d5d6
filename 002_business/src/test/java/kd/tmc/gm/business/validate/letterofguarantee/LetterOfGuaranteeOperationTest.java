package kd.tmc.gm.business.validate.letterofguarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The letter-of-guarantee operations through the runner, with the validators the metadata registers. */
class LetterOfGuaranteeOperationTest {

    private static final String LG = "gm_letterofguarantee";

    @BeforeEach
    void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(1L, "tester", 100L));
    }

    @Test
    void saveNeedsInstitutionAndCurrency() {
        DynamicObject letter = BusinessDataServiceHelper.newDynamicObject(LG);
        OperationResult result = TmcOperateServiceHelper.execOperate("save", LG, new DynamicObject[]{letter},
                OperateOption.create());
        assertEquals(List.of("请填写“合作金融机构”。", "请填写“币别”。"), texts(result));
        assertFalse(QueryServiceHelper.exists(LG, new QFilter[0]));

        letter.set("finorginfo", save("bd_finorginfo", "name", "Bank"));
        letter.set("currency", save("bd_currency", "name", "CNY"));
        assertTrue(TmcOperateServiceHelper.execOperate("save", LG, new DynamicObject[]{letter},
                OperateOption.create()).isSuccess());
        assertEquals(1, QueryServiceHelper.query(LG, "id", new QFilter[0]).size());
    }

    @Test
    void submitChecksBeneficiaryReissueFundAndDates() {
        DynamicObject bad = save(LG, "billstatus", "A", "isreissue", true, "reissuebankfeerate", BigDecimal.ZERO,
                "issuebankfeerate", new BigDecimal("0.01"), "hasunfrozenfund", true,
                "startdate", new Date(2000), "expiredate", new Date(1000));
        assertEquals(List.of("请按要求填写“保函受益人”。", "银行转开时,当地转开行字段不能为空。",
                "银行转开时,开立银行保函费率必须大于0。", "有解活资金为是时,解活资金对应银行字段不能为空。",
                "开函到期日应该是晚于等于开函开始日。"), texts(run("submit", bad)));

        DynamicObject good = save(LG, "billstatus", "A", "startdate", new Date(1000), "expiredate", new Date(1000));
        good.getDynamicObjectCollection("entryentity").addNew().set("e_textbeneficiary", "Buyer");
        SaveServiceHelper.save(new DynamicObject[]{good});
        assertTrue(run("submit", good).isSuccess());
        assertEquals("B", DataStore.load(LG, good.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditNeedsRegisteredLetterWithoutChangeApplyOrReceiveLetter() {
        DynamicObject plain = letter("C", "registered");
        DynamicObject changed = letter("C", "registered");
        save("gm_letterofguaapply", "letterofguarantee", changed);
        DynamicObject received = letter("C", "registered");
        save("gm_receiveletter", "sourcebillid", received.getPkValue(), "sourcebilltype", LG, "billstatus", "B");
        DynamicObject draftReceived = letter("C", "registered");
        save("gm_receiveletter", "sourcebillid", draftReceived.getPkValue(), "sourcebilltype", LG, "billstatus", "A");
        DynamicObject registering = letter("C", "registering");

        OperationResult result = run("unaudit", plain, changed, received, registering);
        assertEquals(List.of("存在改函申请，不允许做反审核。", "已生成非暂存状态的收函单，不能反审核。",
                "业务状态为已登记的开函单才允许反审核。"), texts(result));
        assertEquals(List.of(changed.getPkValue(), received.getPkValue(), registering.getPkValue()),
                result.getMessages().stream().map(OperationResult.Message::billPkId).toList());

        assertTrue(run("unaudit", plain, draftReceived).isSuccess());
        assertEquals("A", DataStore.load(LG, draftReceived.getPkValue()).getString("billstatus"));
    }

    @Test
    void cancelAndUncancelCheckBizStatus() {
        assertTrue(run("cancel", letter("C", "registered")).isSuccess());
        assertEquals(List.of("业务状态非已登记状态，不能注销。", "业务状态非已登记状态，不能注销。"),
                texts(run("cancel", letter("C", "cancelled"), letter("C", null))));
        assertTrue(run("uncancel", letter("C", "cancelled")).isSuccess());
        assertEquals(List.of("业务状态为非注销状态，不能反注销。"), texts(run("uncancel", letter("C", "registered"))));
    }

    @Test
    void claimNeedsAuditedRegisteredLetter() {
        assertTrue(run("claim", letter("C", "registered")).isSuccess());
        assertEquals(List.of("业务状态不为已登记，不允许操作索赔。", "业务状态不为已登记，不允许操作索赔。"),
                texts(run("claim", letter("B", "registered"), letter("C", "claimed"))));
    }

    @Test
    void unclaimIsBlockedByLinkedPayBillsNotInStatusG() {
        DynamicObject closedPay = letter("C", "claimed");
        link(closedPay, save("cas_paybill", "billno", "PB-0", "billstatus", "G"));
        assertTrue(run("unclaim", closedPay).isSuccess());

        DynamicObject openPay = letter("C", "claimed");
        link(openPay, save("cas_paybill", "billno", "PB-1", "billstatus", "B"));
        link(openPay, save("cas_paybill", "billno", "PB-2", "billstatus", "A"));
        save("cas_paybill", "billno", "PB-9", "billstatus", "B");
        assertEquals(List.of("操作失败，已有下游付款处理单据[PB-1,PB-2]。"), texts(run("unclaim", openPay)));

        assertEquals(List.of("业务状态不为已索赔，不允许操作取消索赔。"), texts(run("unclaim", letter("C", "registered"))));
    }

    @Test
    void claimPayNeedsClaimedLetterThatIsNotIntegrated() {
        assertTrue(run("claimpay", letter("C", "claimed")).isSuccess());
        DynamicObject integrated = letter("B", "claimed");
        integrated.set("eassrcid", "EAS-1");
        SaveServiceHelper.save(new DynamicObject[]{integrated});
        assertEquals(List.of("业务状态不为已索赔，不允许操作索赔付款。", "集成数据不允许生成付款单。"),
                texts(run("claimpay", integrated)));
    }

    @Test
    void genReceiveLetterTakesOneAuditedCompanyLetter() {
        DynamicObject company = letter("C", "registered");
        company.set("beneficiarytype", "bos_org");
        SaveServiceHelper.save(new DynamicObject[]{company});
        DynamicObject other = letter("B", "registered");
        DynamicObject done = letter("C", "registered");
        done.set("beneficiarytype", "bos_org");
        done.set("genreceiveletter", true);
        SaveServiceHelper.save(new DynamicObject[]{done});

        assertEquals(List.of("只能选中一行记录。"), texts(run("genreceiveletter", company, other)));
        // Without the variable (the bill toolbar's reuse) one row of any kind passes.
        assertTrue(run("genreceiveletter", other).isSuccess());
        OperateOption option = OperateOption.create();
        option.setVariableValue("genreceiveletter", "true");
        assertTrue(TmcOperateServiceHelper.execOperate("genreceiveletter", LG,
                new Object[]{company.getPkValue()}, option).isSuccess());
        String refusal = "单据状态为已审核、且受益人类型为公司且未生成收函单的才允许生成收函单。";
        assertEquals(List.of(refusal), texts(TmcOperateServiceHelper.execOperate("genreceiveletter", LG,
                new Object[]{other.getPkValue()}, option)));
        assertEquals(List.of(refusal), texts(TmcOperateServiceHelper.execOperate("genreceiveletter", LG,
                new Object[]{done.getPkValue()}, option)));
    }

    private static DynamicObject letter(String billStatus, String bizStatus) {
        return save(LG, "billstatus", billStatus, "bizstatus", bizStatus);
    }

    private static void link(DynamicObject letter, DynamicObject payBill) {
        save("botp_billtracker", "sourceentity", LG, "sourceid", letter.getPkValue(),
                "targetentity", "cas_paybill", "targetid", payBill.getPkValue());
    }

    private static OperationResult run(String opKey, DynamicObject... letters) {
        Object[] pks = new Object[letters.length];
        for (int i = 0; i < letters.length; i++) {
            pks[i] = letters[i].getPkValue();
        }
        return TmcOperateServiceHelper.execOperate(opKey, LG, pks, OperateOption.create());
    }

    private static List<String> texts(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::text).toList();
    }

    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
