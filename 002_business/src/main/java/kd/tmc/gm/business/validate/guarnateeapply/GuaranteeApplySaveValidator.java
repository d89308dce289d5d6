/*
 * Validates guarantee apply bills on save, adding one error message for each failed rule instead
 * of stopping at the first. Every bill is checked for guaranteed-org rows that match the creditor.
 * Add-type applications then get date-order checks. Change-type applications also look for other
 * open applications on the same contract and compare the amount with the contract's duty amount.
 * Any other apply type gets only the row check.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

/**
 * 表单保存时校验
 **/
public class GuaranteeApplySaveValidator extends AbstractTmcBizOppValidator {
 @Override
    public List<String> getSelector() {
        // Names the fields that validate reads from each bill.
        List<String> sl = new ArrayList<>(10);
        sl.add("bizdate");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("entry_guaranteedorg");
        sl.add("b_guaranteedorg");
        sl.add("creditor");
        sl.add("applytype");
        sl.add("amount");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            Date bizDate = applyBill.getDate("bizdate");
            Date beginDate = applyBill.getDate("begindate");
            Date endDate = applyBill.getDate("enddate");
            String applyType = applyBill.getString("applytype");
            BigDecimal amount = applyBill.getBigDecimal("amount");

            // 存在被担保人和债权人相同的情况,提示给出分录行号
            DynamicObjectCollection guaranteedOrgCollection = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
            // Each matching row adds its own message with a 1-based row number, so a clash in the
            // third row (i = 2) reports row 3.
            for (int i = 0; i < guaranteedOrgCollection.size(); i++) {
                if (guaranteedOrgCollection.get(i).getLong("b_guaranteedorg") == applyBill.getLong("creditor")) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。", "GuaranteeApplySaveValidator_2", "tmc-gm-business", (i + 1)));
                }
            }
            if (GuaContractApplTypeEnum.isAddApply(applyType)) {
                // 新增类型要校验 预计担保开始日期 >= 申请日期
                if (beginDate != null && beginDate.before(bizDate)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请日期必须小于等于预计担保开始日期。","GuaranteeApplySaveValidator_0", "tmc-gm-business"));
                }
                // 担保结束日期必须大于担保开始日期
                if (endDate != null && beginDate != null && !endDate.after(beginDate)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计担保结束日期必须大于预计担保开始日期。","GuaranteeApplySaveValidator_1", "tmc-gm-business"));
                }

            } else if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
                // 同一担保合约已有其他处理中的申请单时，不允许重复变更
                DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                // Matches applications on the same contract whose status is A or B, excluding this
                // bill's own number so that re-saving it does not count itself as a duplicate.
                QFilter[] qFilter={ new QFilter("guacontract.id","=",guaContract.getPkValue()),
                        new QFilter("billstatus", "in", new String[]{"A", "B"}),
                        new QFilter("billno","!=",applyBill.getString("billno")),};
                if(TmcDataServiceHelper.exists("gm_guaranteeapply",qFilter)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更中，请不要重复操作。", "GuaranteeApplySaveValidator_6", "tmc-gm-business"));
                }

                // 担保合约的责任金额（不含授信额度）
                BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaContract.getPkValue());
                // 担保结束日期必须大于担保开始日期
                if (endDate != null && beginDate != null && !endDate.after(beginDate)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。","GuaranteeApplySaveValidator_5", "tmc-gm-business"));
                }
                // 合约金额不能小于责任金额
                if (amount.compareTo(dutyAmt) < 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合约金额不能小于责任金额。", "GuaranteeApplySaveValidator_3", "tmc-gm-business"));
                }

            }
        }
    }

}
