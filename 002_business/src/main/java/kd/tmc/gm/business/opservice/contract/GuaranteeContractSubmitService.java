package kd.tmc.gm.business.opservice.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * Submit operation for guarantee contracts, the mirror of the unsubmit service, whose selector it
 * shares. For each bill it releases the source contract's pledges, pledges this bill's and writes
 * back the quota.
 */
public class GuaranteeContractSubmitService extends GuaranteeContractUnSubmitService {

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject dataEntity : dataEntities) {
			// the bill has a source contract: release the pledges of the source contract
			if (EmptyUtil.isNoEmpty(dataEntity.get("sourcebillid"))) {
				DynamicObject contractBill = TmcDataServiceHelper.loadSingle(dataEntity.get("sourcebillid"), "gm_guaranteecontract");
				GuaranteeContractHelper.pledgebillWriteBack(contractBill, true);
			}
			// pledge this bill's pledges
			GuaranteeContractHelper.pledgebillWriteBack(dataEntity, false);
			// write back the quota; the source application's advance rows give way to the contract's
			GuaranteeQuotaHelper.writeBackQuota(dataEntity, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
		}
	}

}
