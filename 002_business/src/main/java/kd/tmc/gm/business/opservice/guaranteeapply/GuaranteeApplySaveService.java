/*
 * On save of guarantee contract applications, marks every contract referenced by a change
 * application as changing, then refreshes guarantee type data on the saved applications. Contract
 * ids are gathered first. The contracts are loaded with only their status field, updated, and
 * saved in one batch. updateGuaranteeType receives every application, not only change
 * applications.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

/**
 * 担保合同申请保存服务
 */
public class GuaranteeApplySaveService extends AbstractTmcBizOppService {

	@Override
    public List<String> getSelector() {
		// Alongside applytype and guacontract, which process reads directly, the guarantor and
		// guaranteed org entries and their header fields are added. process then hands the whole
		// records to updateGuaranteeType.
		List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("guacontract");
        
        //担保单位--主营业务单位
        //担保类型
        //担保单位
        selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteetype");
        selector.add("entry_guaranteeorg.a_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteeorgtext");
        selector.add("guaranteetype");
        selector.add("guaranteeorg");
        selector.add("guaranteeorgtext");
        //被担保单位
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteedorgtext");
        selector.add("reguaranteetype");
        selector.add("guaranteedorg");
        selector.add("guaranteedorgtext");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> contractIds = new ArrayList<>(10);
        for (DynamicObject apply : dataEntities) {
            if (!GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {
                continue;
            }
            //变更申请单保存，则要更新担保合同业务状态为"变更中"
            DynamicObject guaContract = apply.getDynamicObject("guacontract");
            contractIds.add((Long) guaContract.get("id"));
        }
        // Skipped when no change application is present, so a batch of new applications runs no
        // contract query.
        if (contractIds.size() > 0) {
            DynamicObject[] guaranteeContracts = TmcDataServiceHelper.load("gm_guaranteecontract", "bizstatus",
                    new QFilter("id", "in", contractIds).toArray());
           for(DynamicObject contract : guaranteeContracts) {
               // The status is set to changing whatever the contract's current status is.
               contract.set("bizstatus", GuaConBizStatusEnum.CHANGING.getValue());
           }
          TmcDataServiceHelper.save(guaranteeContracts);
        }
        // Runs after the contract save, for every application regardless of type.
        GuaranteeContractHelper.updateGuaranteeType(dataEntities);
    }

}
