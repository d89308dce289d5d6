/*
 * Expiry warning for guarantee contracts: filters on "enddate" and keeps only audited contracts
 * whose business status is not closed.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * @Description: 担保合同到期预警
 **/
public class GuarContractExpireWarnPlugin extends AbstractExpireWarnPlugin {

    /**
     * Used both as the query field list and, since getColumnName is not overridden, as the grid
     * column keys. "id" is needed by the row link.
     */
    private static final String SELECT_FIELD = "guaranteeorgtext," +
            "billno," +
            "guaranteedorgtext," +
            "amount," +
            "begindate," +
            "enddate," +
            "creditortext," +
            "currency," +
            "id";

    public static final String ENTITY_NAME = "gm_guaranteecontract";

    @Override
    public String getExpireDateFieldName() {
        // The contract end date is the expiry date the warning window is compared with.
        return "enddate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }


    @Override
    public QFilter getCustomFilter() {
        // 单据状态为审核且，业务状态不为已结清
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Collections.singletonList(GuaConBizStatusEnum.CLOSED.getValue())));
    }
}
