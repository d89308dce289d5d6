/*
 * Blocks unaudit of a guarantee application in two cases. The first is when a guarantee contract
 * linked to it has left the saved status. The second applies to change applications, when a newer
 * application exists for the same contract. New applications whose ishascontract flag is false
 * skip both checks.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.util.ArrayList;
import java.util.List;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;

/**
 * @Description 担保申请单反审核校验
 */
public class GuaranteeApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the type, contract flag, bill number and linked contract that the unaudit checks read.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("ishascontract");
        sl.add("applytype");
        sl.add("billno");
        sl.add("guacontract");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            String applyType = applyBill.getString("applytype");
            // 查询申请单下游合同
            if (!GuaContractApplTypeEnum.isAddApply(applyType)
                    || applyBill.getBoolean("ishascontract")) {
                // Contracts that still have saved status are ignored; any other status counts as
                // an existing downstream contract and records an error.
                DynamicObjectCollection contracts = QueryServiceHelper.query("gm_guaranteecontract",
                        "id,billno,billstatus", new QFilter[]{
                                new QFilter("applybill", "=", applyBill.getPkValue())});
                List<DynamicObject> bills = contracts.stream()
                        .filter(o -> !BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus")))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(bills)) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("担保申请单已存在下游担保合同，请先删除下游单据再做反审核。",
                                    "GuaranteeApplyUnAuditValidator_0", "tmc-gm-business", new Object[0]));
                }

                // 查询最新变更
                String billNo = applyBill.getString("billno");
                // Takes the single most recently created application of any type that references
                // the same contract, this one included. A different bill number means a later one
                // exists. Example: changes A then B; unauditing A fails, B passes.
                if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
                    DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                    QFilter[] qFilters = new QFilter[]{
                            new QFilter("guacontract.id", "=", guaContract.getPkValue())
                    };
                    DynamicObjectCollection applys = QueryServiceHelper.query("gm_guaranteeapply", "billno",
                            qFilters, "createtime desc", 1);
                    // When the query finds nothing, no error is recorded.
                    if (EmptyUtil.isNoEmpty(applys)) {
                        DynamicObject apply = applys.get(0);
                        if (!apply.getString("billno").equals(billNo)) {
                            addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("变更申请只能反审核最新的记录",
                                            "GuaranteeApplyUnAuditValidator_1", "tmc-gm-business", new Object[0]));
                        }
                    }

                }
            }
        }
    }
}
