/*
 * Checks letters of guarantee before a claim payment. The letter must be audited and in claimed
 * status, and it must not carry an integration source id. Each check adds its own message, so one
 * letter can get two.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @描述: 索赔付款操作校验器
 */

public class LetterOfGuaranteeClaimPayOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bizstatus");
        selector.add("payeebillno");
        selector.add("eassrcid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity exEntity : dataEntity) {

            DynamicObject data = exEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            String bizStatus = data.getString("bizstatus");

            // The audit test goes through BillStatusEnum.isAudit rather than comparing the value.
            // An audited letter that is still only registered fails here.
            if (!BillStatusEnum.isAudit(billStatus) || !BizStatusEnum.CLAIMED.getValue().equals(bizStatus)){
                this.addMessage(exEntity, ResManager.loadKDString("业务状态不为已索赔，不允许操作索赔付款。", "LetterOfGuaranteeClaimPayOpValidator_0", "tmc-gm-business"));
            }
            //检验是否集成数据
            if (EmptyUtil.isNoEmpty(data.getString("eassrcid"))){
                // Any non-empty eassrcid marks integrated data, which may not produce a payment
                // bill. This check runs even when the status check above has already failed.
                this.addErrorMessage(exEntity, ResManager.loadKDString("集成数据不允许生成付款单。", "LetterOfGuaranteeClaimPayOpValidator_2", "tmc-gm-business"));
            }
        }
    }

}
