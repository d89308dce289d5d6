/*
 * Checks each pledge bill for the undo-cancel operation. Unless the operation variable
 * noCheckSourceFlag holds a non-empty value, a bill whose billsource is not gm_pledgebill gets an
 * error. getSelector adds billsource so that the field is loaded.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PledgeBillUnCancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("billsource");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            String noCheckSourceFlag = getOption().getVariables().get("noCheckSourceFlag");
            if (EmptyUtil.isEmpty(noCheckSourceFlag)) {
                Object billSource = extendedDataEntity.getValue("billsource");
                // A missing source is null and fails this check, as does any value other than
                // gm_pledgebill.
                if (!"gm_pledgebill".equals(billSource)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据来源为手工新增的抵质押物单据才可以取消注销。", "PledgeTypeUnCancelAuditValidator_0", "tmc-gm-business", new Object[0]));
                }
            }
        }
    }
}
