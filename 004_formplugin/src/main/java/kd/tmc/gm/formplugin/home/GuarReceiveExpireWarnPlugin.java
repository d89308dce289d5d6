/*
 * Expiry warning for received letters of guarantee: filters on "expiredate" and keeps only audited
 * letters not cancelled or claimed, showing the SELECT_FIELD list as grid columns.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @Description: 保函到期预警
 **/
public class GuarReceiveExpireWarnPlugin extends AbstractExpireWarnPlugin {

    private static final String SELECT_FIELD = "applyorg," +
            "billno," +
            "finorginfo," +
            "amount," +
            "startdate," +
            "expiredate," +
            "textbeneficiary," +
            "currency," +
            "id";

    /**
     * Also the form that the grid link opens, since getHyperLinkFormId is not overridden.
     */
    private static final String ENTITY_NAME = "gm_receiveletter";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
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
        // 单据状态为审核且，业务状态不为已注销、已索赔
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Arrays.asList(BizStatusEnum.CANCELLED.getValue(), BizStatusEnum.CLAIMED.getValue())));
    }
}
