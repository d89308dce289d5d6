/*
 * On unaudit of debt registrations, cancels what audit recorded. Occupations are cancelled by the
 * registration's primary key, and returns are cancelled through return beans keyed the same way as
 * at audit. Records without a guarantee contract are skipped. Each helper is called once, and only
 * for a non-empty batch.
 */
package kd.tmc.gm.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;

/**
 * 债务登记反审核服务
 */
public class DebtRegisterUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Only the contract, change type and rootid are needed, because cancellation identifies
        // entries by ids rather than amounts.
        List<String> sl = super.getSelector();
        sl.add("gmbillno");
        sl.add("changetype");
        sl.add("rootid");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> srcBillIds = new ArrayList<>(dataEntities.length);
        List<GuaranteeUseReturnBean> returnGuList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 担保合同
            DynamicObject contract = dataEntity.getDynamicObject("gmbillno");
            if (EmptyUtil.isEmpty(contract)) {
                continue;
            }
            // 取消占用担保额度
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dataEntity.getString("changetype"))) {
                // The primary key equals the source bill id set at audit, so it alone identifies
                // the occupation to cancel.
                srcBillIds.add((Long) dataEntity.getPkValue());
            } else {
                // 取消返还担保额度
                GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
                returnBean.setBizBillId(dataEntity.getLong("rootid"));
                returnBean.setReturnBillId((Long) dataEntity.getPkValue());
                // No return amount is set here; the bean carries only the business bill id, the
                // return bill id and its type.
                returnBean.setReturnBillType(dataEntity.getDataEntityType().getName());
                returnGuList.add(returnBean);
            }
        }

        if (srcBillIds.size() > 0) {
            DebtRegisterUseHelper.cancelGuaranteeUse(srcBillIds);
        }
        if (returnGuList.size() > 0) {
            DebtRegisterUseHelper.cancelReturnGuaranteeUse(returnGuList);
        }

    }
}
