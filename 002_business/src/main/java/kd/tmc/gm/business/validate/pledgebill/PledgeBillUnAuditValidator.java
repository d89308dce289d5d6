/*
 * Blocks un-auditing a pledge bill while any gm_guaranteecontract references it in any of four
 * entries: morentity, pletgageentity, cmorentity or cpletgageentity. The query has no bill-status
 * filter, so references from contracts in any status count. A single error names all the
 * referencing bill numbers.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 *  反审核
 *
 */
public class PledgeBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            QFilter mPletFilter = new QFilter("morentity.m_pleg.id", QCP.equals, data.getPkValue());
            QFilter pPletFilter = new QFilter("pletgageentity.p_pleg.id", QCP.equals, data.getPkValue());
            QFilter cmPletFilter = new QFilter("cmorentity.cm_pleg.id", QCP.equals, data.getPkValue());
            QFilter cpPletFilter = new QFilter("cpletgageentity.cp_pleg.id", QCP.equals, data.getPkValue());
            // The four filters are joined with or, so one matching entry is enough for a contract
            // to be returned.
            QFilter gcFilter = mPletFilter.or(pPletFilter).or(cmPletFilter).or(cpPletFilter);
            DynamicObjectCollection contractBills = QueryServiceHelper.query(
                    "gm_guaranteecontract", "id,billno",  gcFilter.toArray());
            if (EmptyUtil.isNoEmpty(contractBills)) {
                // Collecting into a set keeps each bill number once in the message, even if the
                // query returns the same contract in several rows.
                Set<String> billNos = contractBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("抵质押物已被担保合同单据%s引用。", "PledgeTypeUnAuditValidator_0", "tmc-gm-business", new Object[0]), StringUtils.setToString(billNos)));
            }
        }
    }
}
