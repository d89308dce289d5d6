/*
 * Checks the unaudit of a letter of guarantee. Its business status must be registered, no change
 * application may reference it, and no receive letter in a status other than save may have been
 * generated from it. Receive letters are found in one query for the whole batch, while change
 * applications are checked one letter at a time.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @描述: 保函-反审核校验器
 */

public class LetterOfGuaranteeUnauditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The ids of all selected letters are gathered first, so the receive letters can be
        // fetched in a single query instead of one query per entity.
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        QFilter rlQFilter = new QFilter("sourcebillid", "in", idList);
        rlQFilter.and(new QFilter("sourcebilltype", "=", "gm_letterofguarantee"));
        // Receive letters still in save status are left out, so a letter whose only receive letter
        // is in save status can still be unaudited.
        rlQFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));   //非暂存
        DynamicObjectCollection rlDos = QueryServiceHelper.query("gm_receiveletter", "sourcebillid", rlQFilter.toArray());
        // The set keeps one entry per source letter, however many receive letters point to it.
        Set<Long> hasIdSet = rlDos.stream().map(r -> r.getLong("sourcebillid")).collect(Collectors.toSet());

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letter = dataEntity.getDataEntity();
            if(!BizStatusEnum.REGISTERED.getValue().equals(letter.getString("bizstatus"))){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("业务状态为已登记的开函单才允许反审核。",
                        "LetterOfGuaranteeUnauditValidator_0", "tmc-gm-business", new Object[0]));
            }
            //存在改函申请，不允许做反审核
            Object pkValue = letter.getPkValue();
            // Any gm_letterofguaapply row whose letterofguarantee.id equals this letter's key
            // blocks the unaudit, whatever that row's own status is.
            QFilter qFilter = new QFilter("letterofguarantee.id", "=", pkValue);
            if(TmcDataServiceHelper.exists("gm_letterofguaapply",new QFilter[]{qFilter})){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("存在改函申请，不允许做反审核。",
                        "LetterOfGuaranteeUnauditValidator_1", "tmc-gm-business", new Object[0]));
            }
            //已生成非暂存的收函单、不能反审核
            if(hasIdSet.contains(dataEntity.getBillPkId())){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已生成非暂存状态的收函单，不能反审核。",
                        "LetterOfGuaranteeUnauditValidator_2", "tmc-gm-business", new Object[0]));
            }
        }
    }
}
