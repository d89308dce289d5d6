/*
 * Checks the generation of a receive letter from a letter of guarantee. Exactly one entity must be
 * selected. When the operation carries the genreceiveletter option, that letter must also be
 * audited, have a company-type beneficiary and not have generated a receive letter yet.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 生成收函单
 */

public class LetterOfGuaranteeGenReceiveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> sl = super.getSelector();
        sl.add("billstatus");
        sl.add("beneficiarytype");
        sl.add("genreceiveletter");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The selection size is enforced by throwing, which stops the whole validation rather than
        // marking one entity. Zero entities and more than one entity are both refused.
        if(dataEntities.length ==0){
            throw new KDBizException(ResManager.loadKDString("请选择一条数据进行操作。",
                    "LetterOfGuaranteeGenReceiveValidator_0", "tmc-gm-business", new Object[0]));
        }
        if(dataEntities.length > 1){
            throw new KDBizException(ResManager.loadKDString("只能选中一行记录。",
                    "LetterOfGuaranteeGenReceiveValidator_1", "tmc-gm-business", new Object[0]));
        }
        // When the option variable is absent or empty, the method returns before any per-entity
        // check, so on that path the single-selection rule is the only one applied.
        String operateParam = getOption().getVariables().getOrDefault("genreceiveletter", null);
        if(EmptyUtil.isEmpty(operateParam)){
            //用于和单据页面工具条生成收函复用时，传入参数为空
            return;
        }
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject letter = dataEntity.getDataEntity();
            String billStatus = letter.getString("billstatus");
            String beneficiaryType = letter.getString("beneficiarytype");
            boolean genReceiveLetter = letter.getBoolean("genreceiveletter");
            // A letter passes only when all three conditions hold. For example, a letter that is
            // audited, has beneficiary type BOSORG and has genreceiveletter false passes, while
            // the same letter with genreceiveletter true is rejected.
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !OppUnitTypeEnum.BOSORG.getValue().equals(beneficiaryType) || genReceiveLetter){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("单据状态为已审核、且受益人类型为公司且未生成收函单的才允许生成收函单。",
                        "LetterOfGuaranteeGenReceiveValidator_2", "tmc-gm-business", new Object[0]));
            }
        }
    }
}
