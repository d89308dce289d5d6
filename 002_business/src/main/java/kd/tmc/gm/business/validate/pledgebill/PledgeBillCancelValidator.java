/*
 * Checks each pledge bill chosen for cancellation against two rules and records one error per rule
 * it breaks. Unless the operation variable noCheckSourceFlag is set, the bill's billsource must
 * equal gm_pledgebill. Its pledgestatus must also not be the PLEDGING value. getSelector adds both
 * fields to the inherited list so that they are loaded before validate reads them.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.PledgeStatusEnum;

public class PledgeBillCancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("billsource");
        selectProperties.add("pledgestatus");
        return selectProperties;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Any non-empty value of this option variable skips only the source check; the
            // pledge-status check below still runs.
            String noCheckSourceFlag = getOption().getVariables().get("noCheckSourceFlag");
            if (EmptyUtil.isEmpty(noCheckSourceFlag)) {
                DynamicObject pledgeBill = extendedDataEntity.getDataEntity();
                Object billSource = pledgeBill.get("billsource");
                // A null source or any other value fails here, because equals is called on the
                // literal.
                if (!"gm_pledgebill".equals(billSource)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据来源为手工新增的抵质押物单才可以注销。", "PledgeTypeCancelAuditValidator_0", "tmc-gm-business", new Object[0]));
                }
            }
            DynamicObject info = extendedDataEntity.getDataEntity();
            if (PledgeStatusEnum.PLEDGING.getValue().equals(info.getString("pledgestatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("在押状态不允许注销。", "PledgeTypeCancelAuditValidator_1", "tmc-gm-business", new Object[0]));
            }

        }
    }
}
