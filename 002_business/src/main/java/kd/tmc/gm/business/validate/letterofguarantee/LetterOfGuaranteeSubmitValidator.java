/*
 * Validates a letter of guarantee on submit. It needs at least one beneficiary row, the reissue
 * bank and two positive fee rates when bank reissue is on, a bank for unfrozen funds when that
 * flag is set, and a start date no later than the expiry date. Every check only adds an error, so
 * one letter can collect several.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 保函-提交校验器
 */

public class LetterOfGuaranteeSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds every field read in validate to the base selection, including the entryentity
        // collection that holds the beneficiaries.
        List<String> sl = super.getSelector();
        sl.add("isreissue");
        sl.add("localreissuebank");
        sl.add("reissuebankfeerate");
        sl.add("issuebankfeerate");
        sl.add("hasunfrozenfund");
        sl.add("unfrozenfundbank");
        sl.add("startdate");
        sl.add("creditlimit");
        sl.add("expiredate");
        sl.add("entryentity");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letter = dataEntity.getDataEntity();
            DynamicObjectCollection beneficiaryCollection = letter.getDynamicObjectCollection("entryentity");
            // An empty beneficiary collection is reported, but the remaining checks still run for
            // the same letter.
            if(EmptyUtil.isEmpty(beneficiaryCollection)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“保函受益人”。",
                        "LetterOfGuaranteeSubmitValidator_5", "tmc-gm-business", new Object[0]));
            }
            //银行转开
            if(letter.getBoolean("isreissue")){
                //转开行
                if(EmptyUtil.isEmpty(letter.getDynamicObject("localreissuebank"))){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("银行转开时,当地转开行字段不能为空。",
                            "LetterOfGuaranteeSubmitValidator_0", "tmc-gm-business", new Object[0]));
                }
                //开立银行保函费率
                BigDecimal reissueBankFeeRate = letter.getBigDecimal("reissuebankfeerate");
                // ZERO.compareTo(rate) >= 0 means the rate is zero or negative. A rate of 0 gives
                // 0 and fails, -1 gives 1 and fails, and 0.5 gives -1 and passes. An empty rate
                // fails before the comparison is reached.
                if(EmptyUtil.isEmpty(reissueBankFeeRate) ||  BigDecimal.ZERO.compareTo(reissueBankFeeRate) >= 0){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("银行转开时,开立银行保函费率必须大于0。",
                            "LetterOfGuaranteeSubmitValidator_1", "tmc-gm-business", new Object[0]));
                }
                //转开银行保函费率
                BigDecimal issueBankFeeRate = letter.getBigDecimal("issuebankfeerate");
                // The second rate follows the same rule and is checked separately, so both rates
                // can be reported at once.
                if(EmptyUtil.isEmpty(issueBankFeeRate) || BigDecimal.ZERO.compareTo(issueBankFeeRate) >=0){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("银行转开时,转开银行保函费率必须大于0。",
                            "LetterOfGuaranteeSubmitValidator_2", "tmc-gm-business", new Object[0]));
                }
            }
            //有解活资金为是时，需要录入解活资金对应银行金融机构
            if(letter.getBoolean("hasunfrozenfund")){
                // This check runs only when hasunfrozenfund is true; with the flag off, the bank
                // may be left empty.
                if(EmptyUtil.isEmpty(letter.getDynamicObject("unfrozenfundbank"))){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("有解活资金为是时,解活资金对应银行字段不能为空。",
                            "LetterOfGuaranteeSubmitValidator_3", "tmc-gm-business", new Object[0]));
                }
            }
            //校验开函日期、开函到期日
            Date startDate = letter.getDate("startdate");
            Date expireDate = letter.getDate("expiredate");
            // Both dates must be present for this check to run, so a missing date is never
            // reported here. Equal dates pass because after is strict, which means a letter that
            // starts and expires on the same day is accepted.
            if(null != startDate && null != expireDate && startDate.after(expireDate)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("开函到期日应该是晚于等于开函开始日。",
                        "LetterOfGuaranteeSubmitValidator_4", "tmc-gm-business", new Object[0]));
            }
        }
    }

}
