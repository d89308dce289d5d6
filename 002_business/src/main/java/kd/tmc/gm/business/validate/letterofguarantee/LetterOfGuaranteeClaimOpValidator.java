/*
 * Checks letters of guarantee before a claim is made. A letter passes only when its bill status is
 * audited and its business status is registered; otherwise a message is added for it.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.BizStatusEnum;

public class LetterOfGuaranteeClaimOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds both status fields to the base selection because both are read for every entity
        // below.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bizstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity exEntity : dataEntity) {

            DynamicObject data = exEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            String bizStatus = data.getString("bizstatus");

            // Failing either condition is enough. For example, an audited letter that is already
            // claimed and a registered letter that is still unaudited both get the same message.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !BizStatusEnum.REGISTERED.getValue().equals(bizStatus)){
                this.addMessage(exEntity, ResManager.loadKDString("业务状态不为已登记，不允许操作索赔。", "LetterOfGuaranteeClaimOpValidator_0", "tmc-gm-business"));
            }
        }
    }

}
