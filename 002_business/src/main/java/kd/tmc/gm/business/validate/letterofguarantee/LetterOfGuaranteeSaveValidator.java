/*
 * Requires the cooperating financial institution and the currency on a letter of guarantee before
 * it is saved, adding a separate error for each one that is empty.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 保函保存校验器
 */

public class LetterOfGuaranteeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds both reference fields read in validate to the base selection.
        List<String> sl = super.getSelector();
        sl.add("finorginfo");
        sl.add("currency");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject letter = dataEntity.getDataEntity();
            // Both fields are read as referenced objects, and emptiness is judged by EmptyUtil on
            // the object itself.
            DynamicObject finOrgInfo = letter.getDynamicObject("finorginfo");
            DynamicObject currency = letter.getDynamicObject("currency");

            // The two checks are independent, so a letter missing both fields gets two errors; the
            // checks do not stop after the first failure.
            if(EmptyUtil.isEmpty(finOrgInfo)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请填写“合作金融机构”。",
                        "LetterOfGuaranteeSaveValidator_0", "tmc-gm-business", new Object[0]));
            }
            if(EmptyUtil.isEmpty(currency)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请填写“币别”。",
                        "LetterOfGuaranteeSaveValidator_1", "tmc-gm-business", new Object[0]));
            }

        }
    }
}
