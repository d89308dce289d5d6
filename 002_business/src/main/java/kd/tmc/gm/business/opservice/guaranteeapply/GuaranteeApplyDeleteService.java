/*
 * When guarantee contract applications are deleted, restores the business status of the contracts
 * targeted by change applications. Their ids are collected, and the contracts are loaded with only
 * the status field. Each one is set to doing if it has usage records and to registered otherwise,
 * then all are saved together. Applications that are not change applications are ignored.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * 担保合同申请删除服务
 */
public class GuaranteeApplyDeleteService extends AbstractTmcBizOppService {

	@Override
    public List<String> getSelector() {
		List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("guacontract");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> contractIds = new ArrayList<>(10);
        for (DynamicObject apply : dataEntities) {
            if (!GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {
                continue;
            }
            //变更申请单删除，如果ID是担保合同ID，则先设置成登记，后面如果存在使用记录则设置成执行中
            DynamicObject guacontract = apply.getDynamicObject("guacontract");
            // Ids are collected first, so the contracts and their usage records are each fetched
            // with one query.
            contractIds.add((Long) guacontract.get("id"));
        }
        if (contractIds.size() > 0) {
            // Only bizstatus is loaded because it is the one field changed before saving.
            DynamicObject[] guaranteeContracts = TmcDataServiceHelper.load("gm_guaranteecontract", "bizstatus",
                    new QFilter("id", "in", contractIds).toArray());
            Set<Long> contractUseIds = GuaranteeHelper.getContractUseIds(contractIds);
            //存在担保使用记录的担保合同，都更新为“执行中”，否则视为“已登记”状态
           for(DynamicObject contract : guaranteeContracts) {
               String bizStatus = GuaConBizStatusEnum.DOING.getValue();
               if (!contractUseIds.contains(contract.getLong("id"))) {
                   bizStatus = GuaConBizStatusEnum.REGISTED.getValue();
               }
               contract.set("bizstatus", bizStatus);
           }
          // If several deleted applications point at the same contract, the in filter returns that
          // contract once, so it is updated and saved once.
          TmcDataServiceHelper.save(guaranteeContracts);
        }
    }
}
