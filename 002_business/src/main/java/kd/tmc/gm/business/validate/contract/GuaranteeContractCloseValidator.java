/*
 * Checks guarantee contracts before closing. For each data entity it reads the bill status and the
 * business status, and adds an error message for each failed rule instead of throwing, so one
 * contract may collect both messages.
 */
package kd.tmc.gm.business.validate.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * 担保合同 关闭校验器
 */
public class GuaranteeContractCloseValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Fields loaded into each data entity before validate runs; the two status fields read
        // below must stay in this list.
        List<String> sl = new ArrayList<>(10);
        sl.add("billstatus");
        sl.add("bizstatus");
        sl.add("oldbizstatus");
        sl.add("closeuser");
        sl.add("closetime");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_pleg");
        sl.add("pletgageentity.p_amount");

        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();

            // Any bill status other than the audited value fails this rule, including a blank one.
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态非已审核，不允许关闭。", "GuaranteeContractCloseValidator_0", "tmc-gm-business", new Object[0]));
            }
            // This is checked independently of the rule above, so an audited contract that is
            // already closed still gets this message.
            if (GuaConBizStatusEnum.CLOSED.getValue().equals(info.getString("bizstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合同已关闭，不允许关闭。", "GuaranteeContractCloseValidator_1", "tmc-gm-business", new Object[0]));
            }
        }
    }

}
