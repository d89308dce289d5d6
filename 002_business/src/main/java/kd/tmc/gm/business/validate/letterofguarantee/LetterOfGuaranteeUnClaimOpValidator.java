/*
 * Checks the cancelling of a claim on a letter of guarantee. The letter must be audited and in
 * claimed status. It must also have no linked downstream payment bills whose status is other than
 * G; if it has any, a message lists their bill numbers.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @描述: 保函取消索赔操作校验器
 */

public class LetterOfGuaranteeUnClaimOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bizstatus");
        selector.add("payeebillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity exEntity : dataEntity) {

            DynamicObject data = exEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            String bizStatus = data.getString("bizstatus");

            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !BizStatusEnum.CLAIMED.getValue().equals(bizStatus)){
                this.addMessage(exEntity, ResManager.loadKDString("业务状态不为已索赔，不允许操作取消索赔。", "LetterOfGuaranteeUnClaimOpValidator_0", "tmc-gm-business"));
            }
            //检验是否存在下游的已生成的付款单
            Long[] payBillIds = TmcBotpHelper.getTargetBillIds("gm_letterofguarantee", data.getPkValue(), "cas_paybill");
            // The link lookup runs once for every entity, even one that has already failed the
            // status check. The payment bills are loaded only when at least one linked id comes
            // back.
            if(EmptyUtil.isNoEmpty(payBillIds)){
                // Only id and billno are loaded. Bills in status G are excluded, so a letter whose
                // linked payment bills all have that status still passes.
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billno",
                        new QFilter[]{new QFilter("id", "in", payBillIds),
                        new QFilter("billstatus", "!=", "G")});

                if(EmptyUtil.isNoEmpty(payBills)){
                    // The bill numbers are joined with commas into the message. For example, bills
                    // P1 and P2 produce [P1,P2].
                    String payBillNos = Arrays.stream(payBills).map(v -> v.getString("billno")).collect(Collectors.joining(","));
                    this.addMessage(exEntity, String.format(ResManager.loadKDString("操作失败，已有下游付款处理单据[%s]。",
                            "LetterOfGuaranteeClaimPayOpValidator_1", "tmc-gm-business"), payBillNos));
                }
            }
        }
    }
}
