/*
 * Handles the un-submit operation for guarantee contracts by undoing the write-backs tied to each
 * bill. getSelector names the header fields, entry rows and entry subfields that must be loaded
 * onto each bill before process runs. For each bill, process first loads the source contract, if
 * one is referenced, and calls the pledge write-back on it with the flag false. It then calls the
 * same write-back on the bill itself with the flag true, and finally calls the quota cancel with
 * the guarantee-contract source type.
 */
package kd.tmc.gm.business.opservice.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

public class GuaranteeContractUnSubmitService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		// Dotted paths such as "entry.gmamount" load a subfield of a child entry, so the helpers
		// called in process can read entry rows, not only header fields.
		List<String> sl = new ArrayList<>(10);
		sl.add("guaranteeway");
		sl.add("ensureentity");
		sl.add("ensureamtentity");
		sl.add("morentity");
		sl.add("enddate");
		sl.add("begindate");
		sl.add("sourcebillid");
		sl.add("pletgageentity");
		sl.add("amount");
		sl.add("begindate");
		sl.add("enddate");
		sl.add("currency");
		sl.add("dutyamount");
		sl.add("applybillno");
		sl.add("applybill");

		sl.add("ensureentity.e_ensurerate");
		sl.add("ensureentity.e_amount");
		
		sl.add("ensureentity.e_ensurerate");
		sl.add("ensureentity.e_amount");
		sl.add("ensureamtentity.a_amount");
		sl.add("ensureamtentity.a_ensurerate");
		
		sl.add("morentity.m_amount");
		sl.add("morentity.m_pleg");
		sl.add("pletgageentity.p_amount");
		sl.add("pletgageentity.p_pleg");
		sl.add("censureentity.ce_amount");
		sl.add("cmorentity.cm_amount");
		sl.add("cmorentity.cm_pleg");
		sl.add("cpletgageentity.cp_pleg");
		sl.add("cpletgageentity.cp_amount");
		
		sl.add("entry");
		sl.add("entry.gmbilltype");
		sl.add("entry.gmbillno");
		sl.add("entry.gmbillid");
		sl.add("entry.gmbegindate");
		sl.add("entry.gmenddate");
		sl.add("entry.gmcurrency");
		sl.add("entry.gmamount");
		sl.add("entry.gmadvancequota");
		sl.add("entry.gmactualquota");
		sl.add("entry.gmdutyamount");
		
		sl.add("entry_guaranteeorg");
		sl.add("entry_guaranteeorg.a_guaranteequota");
		sl.add("entry_guaranteeorg.a_gamount");
		
		sl.add("entry_guaranteedorg");
		sl.add("entry_guaranteedorg.b_guaranteequota");
		sl.add("entry_guaranteedorg.b_gamount");
		sl.add("entry_guaranteedorg.b_reguaranteetype");
		sl.add("entry_guaranteedorg.b_guaranteedorg");
		return sl;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject dataEntity : dataEntities) {
			// the bill has a source contract: write back the pledges of the source contract
			if (EmptyUtil.isNoEmpty(dataEntity.get("sourcebillid"))) {
				// Only the source contract's id is on this bill, so the source contract is loaded
				// in full by that id from the gm_guaranteecontract entity before its pledges are
				// written back.
				DynamicObject contractBill = TmcDataServiceHelper.loadSingle(dataEntity.get("sourcebillid"), "gm_guaranteecontract");
				// The source contract is passed with the flag false, while the bill itself is
				// passed with true in the next call.
				GuaranteeContractHelper.pledgebillWriteBack(contractBill, false);
			}
	        // write back the pledges of this bill
			GuaranteeContractHelper.pledgebillWriteBack(dataEntity, true);
	        // cancel the quota write-back
			GuaranteeQuotaHelper.cancelWriteBackQuota(dataEntity, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
		}
	}

}
