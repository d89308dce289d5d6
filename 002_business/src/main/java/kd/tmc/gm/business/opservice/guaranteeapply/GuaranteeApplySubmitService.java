/*
 * On submit of guarantee contract applications, writes quota usage back through
 * GuaranteeQuotaHelper and marks contracts under change as changing. A change application triggers
 * the change-quota write-back and queues its contract id. Any other application uses the ordinary
 * quota write-back, tagged with the guarantee apply source bill type. The queued contracts are
 * then loaded with only their status, set to changing and saved together. Finally, guarantee type
 * data is updated on all submitted applications.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * 担保合同申请提交服务
 */
public class GuaranteeApplySubmitService extends AbstractTmcBizOppService {

	@Override
    public List<String> getSelector() {
		// On top of the fields process reads directly, adds the amount, period, currency and duty
		// amount, the related-bill entry, and the org entries with their quota columns, because
		// whole records are passed to the quota and guarantee type helpers.
		List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("guacontract");
        selector.add("amount");
        selector.add("begindate");
        selector.add("enddate");
        selector.add("currency");
        //责任金额
        selector.add("dutyamount");
        //担保关联单据列表
        selector.add("entry");
        selector.add("entry.gmbilltype");
        selector.add("entry.gmbillno");
        selector.add("entry.gmbillid");
        selector.add("entry.gmbegindate");
        selector.add("entry.gmenddate");
        selector.add("entry.gmcurrency");
        selector.add("entry.gmamount");
        selector.add("entry.gmadvancequota");
        selector.add("entry.gmactualquota");
        selector.add("entry.gmdutyamount");
        
        //担保单位--主营业务单位
        //担保类型
        //担保单位
        selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteetype");
        selector.add("entry_guaranteeorg.a_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteeorgtext");
        selector.add("entry_guaranteeorg.a_gamount");
        selector.add("entry_guaranteeorg.a_gdutyamount");
        selector.add("entry_guaranteeorg.a_guaranteequota");
        selector.add("guaranteetype");
        selector.add("guaranteeorg");
        selector.add("guaranteeorgtext");
        //被担保单位
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteedorgtext");
        selector.add("entry_guaranteedorg.b_guaranteequota");
        selector.add("reguaranteetype");
        selector.add("guaranteedorg");
        selector.add("guaranteedorgtext");        
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> contractIds = new ArrayList<>(10);
        for (DynamicObject apply : dataEntities) {
            if (GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {
                //变更申请单提交要更新担保合同业务状态为"变更中"
                DynamicObject guaContract = apply.getDynamicObject("guacontract");
                contractIds.add((Long) guaContract.get("id"));
                // Quota is written back per application inside the loop, before any contract
                // status is saved.
                GuaranteeQuotaHelper.writeBackChangeApplyQuota(apply);
            } else {
                // The second argument is the source bill type value for guarantee applications.
                GuaranteeQuotaHelper.writeBackQuota(apply, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
            }
        }
        // Contracts are updated in one batch after all write-backs. The block is skipped when no
        // change application was submitted.
        if (contractIds.size() > 0) {
            DynamicObject[] guaranteeContracts = TmcDataServiceHelper.load("gm_guaranteecontract", "bizstatus",
                    new QFilter("id", "in", contractIds).toArray());
           for(DynamicObject contract : guaranteeContracts) {
               // The status is the same one the save service sets, so a change application's
               // contract stays changing from save through submit.
               contract.set("bizstatus", GuaConBizStatusEnum.CHANGING.getValue());
           }
          TmcDataServiceHelper.save(guaranteeContracts);
        }
        // Receives every submitted application, whether it is a change application or not.
        GuaranteeContractHelper.updateGuaranteeType(dataEntities);
    }

}
