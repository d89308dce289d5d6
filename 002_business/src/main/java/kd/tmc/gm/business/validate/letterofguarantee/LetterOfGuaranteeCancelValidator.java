/*
 * Guards the cancel operation on a letter of guarantee: an entity whose business status is not
 * registered gets an error, so only registered letters can move on to cancelled.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @描述: 保函-注销
 */

public class LetterOfGuaranteeCancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds bizstatus and creditlimit to the fields the base validator selects, so that
        // bizstatus can be read in validate.
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject letter = dataEntity.getDataEntity();
            //业务状态：已登记-》已注销
            if(!BizStatusEnum.REGISTERED.getValue().equals(letter.getString("bizstatus"))){
                // A null status or any status other than registered fails the equals test, so the
                // entity is marked with an error rather than being dropped from the loop.
                this.addErrorMessage(dataEntity,ResManager.loadKDString("业务状态非已登记状态，不能注销。",
                        "GuaranteeApplyCancelValidator_1","tmc-gm-business", new Object[0]));
            }
        }
    }
}
