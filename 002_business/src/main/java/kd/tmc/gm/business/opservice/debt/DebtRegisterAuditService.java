/*
 * On audit of debt registrations, turns each record linked to a guarantee contract into either a
 * quota occupation or a quota return, and hands each non-empty batch to DebtRegisterUseHelper in
 * one call. A record whose change type equals the occupy value becomes a GuaranteeUseBean. Every
 * other change type is treated as a return. Records without a guarantee contract are skipped
 * entirely. Occupations are submitted before returns.
 */
package kd.tmc.gm.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;

/**
 * 债务登记审核服务
 */
public class DebtRegisterAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list with every key that process reads from a record, for
        // both the occupy and the return branch.
        List<String> sl = super.getSelector();
        sl.add("gmbillno");
        sl.add("changetype");
        sl.add("billno");
        sl.add("creditortext");
        sl.add("org");
        sl.add("currency");
        sl.add("amount");
        sl.add("guaranteerate");
        sl.add("convertrate");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("releaseamount");
        sl.add("remark");
        sl.add("rootid");
        sl.add("guaranteedorg");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Both lists are sized to the input count because each record lands in at most one of
        // them.
        List<GuaranteeUseBean> gUseList = new ArrayList<>(dataEntities.length);
        List<GuaranteeUseReturnBean> returnGuList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 担保合同
            DynamicObject contract = dataEntity.getDynamicObject("gmbillno");
            if (EmptyUtil.isEmpty(contract)) {
                // Without a guarantee contract there is no quota to occupy or return, so the
                // record adds nothing to either batch.
                continue;
            }
            // 占用担保额度
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dataEntity.getString("changetype"))) {
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                // The audited record itself is the source bill, identified by its primary key,
                // entity type name and bill number.
                gUse.setSrcBillId((Long) dataEntity.getPkValue());
                gUse.setSrcBillType(dataEntity.getDataEntityType().getName());
                gUse.setSrcBillNo(dataEntity.getString("billno"));
                gUse.setgContractId(contract.getLong("id"));
                gUse.setComment(dataEntity.getString("remark"));
                gUse.setBizAmount(dataEntity.getBigDecimal("amount"));
                // The same amount field fills both the business amount and the guaranteed amount.
                gUse.setgAmount(dataEntity.getBigDecimal("amount"));
                gUse.setgRatio(dataEntity.getBigDecimal("guaranteerate"));
                gUse.setExchrate(dataEntity.getBigDecimal("convertrate"));
                gUse.setDebtOrgId(dataEntity.getLong("guaranteedorg"));
                gUse.setDebtCurrencyId(dataEntity.getDynamicObject("currency").getLong("id"));
                gUse.setCparty(dataEntity.getString("creditortext"));
                gUse.setDebtStartDate(dataEntity.getDate("begindate"));
                gUse.setDebtEndDate(dataEntity.getDate("enddate"));
                gUseList.add(gUse);
            } else {
                // 返还担保额度
                GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
                // rootid becomes the business bill id of the return, while the audited record's
                // own key and type identify the return bill.
                returnBean.setBizBillId(dataEntity.getLong("rootid"));
                returnBean.setReturnBillId((Long) dataEntity.getPkValue());
                returnBean.setReturnBillType(dataEntity.getDataEntityType().getName());
                returnBean.setReturnAmount(dataEntity.getBigDecimal("releaseamount"));
                returnGuList.add(returnBean);
            }
        }

        // Each helper is called only for a non-empty batch, so a batch made only of occupations
        // never triggers a return call, and the reverse also holds.
        if (gUseList.size() > 0) {
            DebtRegisterUseHelper.saveGuaranteeUse(gUseList);
        }
        if (returnGuList.size() > 0) {
            DebtRegisterUseHelper.returnGuaranteeUse(returnGuList);
        }
    }

}
