/*
 * Expiry warning for letters of guarantee: filters on "expiredate" and keeps only audited letters
 * not cancelled or claimed. It also overrides getColumnName with its own column list.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @Description: 保函到期预警
 **/
public class GuarLetterExpireWarnPlugin extends AbstractExpireWarnPlugin {



    private static final String SELECT_FIELD = "org," +
            "billno," +
            "finorginfo," +
            "amount," +
            "startdate," +
            "expiredate," +
            "textbeneficiary," +
            "currency," +
            "id";

    /**
     * Grid column keys. They must match SELECT_FIELD in count and order, because renderView places
     * the queried values by position; they are currently identical.
     */
    private static final String COLUMN_NAME = "org," +
            "billno," +
            "finorginfo," +
            "amount," +
            "startdate," +
            "expiredate," +
            "textbeneficiary," +
            "currency," +
            "id";

    public static final String ENTITY_NAME = "gm_letterofguarantee";

    @Override
    public String getExpireDateFieldName() {
        // The letter's expiry date is the field the warning window is compared with.
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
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
