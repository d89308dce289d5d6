/*
 * Guards the un-cancelling of a letter of guarantee: only letters whose business status is
 * cancelled may proceed, and every other letter gets an error.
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
 * @描述: 保函反注销校验器
 */

public class LetterOfGuaranteeUncancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds bizstatus, which is read below, to the fields selected by the base validator.
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject letter = dataEntity.getDataEntity();
            //校验业务状态为已注销
            if(!BizStatusEnum.CANCELLED.getValue().equals(letter.getString("bizstatus"))){
                // A null status also fails the equals test, so a letter with no business status is
                // rejected like any other letter that is not cancelled.
                this.addErrorMessage(dataEntity,ResManager.loadKDString("业务状态为非注销状态，不能反注销。",
                        "LetterOfGuaranteeUncancelValidator_0", "tmc-gm-business", new Object[0]));
            }

        }
    }

}
