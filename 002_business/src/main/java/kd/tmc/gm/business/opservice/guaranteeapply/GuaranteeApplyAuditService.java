/*
 * On audit of guarantee contract applications, applies each change application to its original
 * guarantee contract and then recomputes that contract's business status. For each change
 * application, the current contract is loaded and a change-history entry is recorded with it. The
 * change fields and entry rows are then copied from the application onto it. Afterwards each
 * updated contract is set to the doing status if it has usage records, or to registered otherwise,
 * and all of them are saved in one call. Applications of other types are not touched here.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * 担保合同申请-审核服务
 */
public class GuaranteeApplyAuditService extends AbstractTmcBizOppService {
    
	@Override
    public List<String> getSelector() {
        // Besides the header fields and CHANGEFIELDS, the application's guarantor,
        // counter-guarantee, mortgage and pledge entries and both org entries are loaded, so their
        // rows are present when values are copied from the application.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("guacontract");
        
        selector.add("amount");
        selector.add("begindate");
        selector.add("enddate");
        selector.addAll(GuaranteeContractHelper.CHANGEFIELDS);
        //担保人
        selector.add("ensureentity");
        selector.add("ensureentity.e_type");
        selector.add("ensureentity.e_ensuretext");
        selector.add("ensureentity.e_ensure");
        selector.add("ensureentity.e_amount");
        selector.add("ensureentity.e_ensurerate");
        selector.add("ensureentity.e_remarks");
        
        //反担保
        selector.add("ensureamtentity");
        selector.add("ensureamtentity.a_type");
        selector.add("ensureamtentity.a_ensuretext");
        selector.add("ensureamtentity.a_ensure");
        selector.add("ensureamtentity.a_ensurerate");
        selector.add("ensureamtentity.a_amount");
        selector.add("ensureamtentity.a_remarks");
        
        //抵押
        selector.add("morentity");
        selector.add("morentity.m_pleg");
        selector.add("morentity.m_pledgevalue");
        selector.add("morentity.m_totalpledgevalue");
        selector.add("morentity.m_amount");
        selector.add("morentity.m_remarks");
        
        //质押
        selector.add("pletgageentity");
        selector.add("pletgageentity.p_pleg");
        selector.add("pletgageentity.p_pledgevalue");
        selector.add("pletgageentity.p_totalpledgevalue");
        selector.add("pletgageentity.p_amount");
        selector.add("pletgageentity.p_remarks");

        //担保单位
        selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteedorg");        
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> contractList = new ArrayList<>(dataEntities.length);
        for (DynamicObject apply : dataEntities) {
            if (GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {
                //变更申请则回写原担保合同
                DynamicObject guaContract = apply.getDynamicObject("guacontract");
                // Loads the full contract by its primary key. This loaded object, not the
                // reference held on the application, is the one recorded in history, changed and
                // saved.
                DynamicObject guaContractDo = TmcDataServiceHelper.loadSingle(guaContract.getPkValue(), "gm_guaranteecontract");
                //保存履历-原担保合同信息
                saveHistory(guaContractDo, apply);        
                GuaranteeHelper.copyValue(apply, guaContractDo, GuaranteeContractHelper.CHANGEFIELDS,
                        GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                contractList.add(guaContractDo);
            }
        }

        if (contractList.size() > 0) {
            // The usage lookup is done once for all changed contracts instead of once per
            // contract.
            List<Long> contractIds = contractList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            Set<Long> contractUseIds = GuaranteeHelper.getContractUseIds(contractIds);//存在担保使用记录的担保合同，都更新为“执行中”，否则视为“已登记”状态
            for (DynamicObject contract : contractList) {
                // Example: for contracts 1 and 2 where only 1 has usage records, 1 ends as DOING
                // and 2 as REGISTED.
                String bizStatus = GuaConBizStatusEnum.DOING.getValue();
                if (!contractUseIds.contains(contract.getLong("id"))) {
                    bizStatus = GuaConBizStatusEnum.REGISTED.getValue();
                }
                contract.set("bizstatus", bizStatus);
            }
            // A single save writes both the copied change values and the new status for every
            // contract.
            SaveServiceHelper.save(contractList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Records a change-history entry for the contract under the application's id, entity type name
     * and bill number, passing an empty string and the code GC as the fourth and fifth arguments.
     */
    private void saveHistory(DynamicObject guaContract, DynamicObject apply) {
        BillChangeHistoryHelper.addChangeHistory(
                (Long)apply.getPkValue(),
                apply.getDataEntityType().getName(), 
                apply.getString("billno"),
                "",
                "GC",
                guaContract);
    }
}
