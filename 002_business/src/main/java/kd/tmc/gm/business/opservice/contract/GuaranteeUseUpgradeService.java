/*
 * Runs as an upgrade hook that fills the fgdebtorg column of t_gm_guaranteeuse from the debtor org
 * of each row's source bill. For each row, the source bill type is resolved to an entity name
 * through ProductTypeEnum, with a fixed override for one loan-contract form. The property holding
 * the debtor org comes from GuaranteeUseHelper, falling back to "org". A query error on one source
 * bill is logged and that row is skipped, while an error outside it is reported in the upgrade
 * result.
 */
package kd.tmc.gm.business.opservice.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUseUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(GuaranteeUseUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try (TXHandle tHandle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade guaranteeuse type and value");
                dataUpgrade("t_gm_guaranteeuse");
                result.setLog("end upgrade guaranteeuse type and value");
            } catch (Exception e) {
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
            }
        }
        return result;
    }

    /**
     * Returns the number of rows updated, which is 0 for an empty table.
     */
    private int dataUpgrade(String tableName) {
        String querySql = "select fid, fgsrcbilltype, fgsrcbillid from " + tableName;
        DataSet guaranteeUseData = DB.queryDataSet("GuaranteeUseUpgradeService", DBRouteConst.TMC, querySql);
        if (guaranteeUseData.isEmpty()) {
            return 0;
        }
        int i = 0;
        List<String> upgradeIds = new ArrayList<>();
        for (Row guaranteeUseDatum : guaranteeUseData.copy()) {
            // source bill type, resolved to the entity to query
            String formId = guaranteeUseDatum.getString("fgsrcbilltype");
            // Rows without a source bill type are skipped and keep their current fgdebtorg.
            if (EmptyUtil.isEmpty(formId)) {
                continue;
            }
            String entityName = formId;
            // When the enum does not know the form id, the form id itself is used as the entity
            // name.
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByFormId(formId);
            if (productTypeEnum != null) {
                entityName = productTypeEnum.getEntity();
            }
            // The override is checked after the enum lookup, so it wins over whatever the enum
            // returned for this form id.
            if ("ifm_loancontractbill".equals(formId)) {
                entityName = "cfm_loancontractbill";
            }
            // source bill id
            Long pkValue = guaranteeUseDatum.getLong("fgsrcbillid");

            // The debtor property name depends on the entity, and "org" is used when the helper
            // has no mapping.
            String orgPropName = GuaranteeUseHelper.getBizPropName(entityName, "debtor");
            if (orgPropName == null) {
                orgPropName = "org";
            }

            try {
                QFilter pkFilter = new QFilter("id", "=", pkValue);
                // Only the debtor property of the one bill matching the id is queried.
                DynamicObject srcBill = QueryServiceHelper.queryOne(entityName, orgPropName, pkFilter.toArray());
                // The row is updated only when the source bill exists and its debtor org is not
                // empty; otherwise it stays unchanged and is not counted.
                if (!EmptyUtil.isEmpty(srcBill) && !EmptyUtil.isEmpty(srcBill.getLong(orgPropName))) {
                    String updateSql = "update " + tableName + " set fgdebtorg = ? where fid = ?";
                    Object[] params = new Object[]{srcBill.getLong(orgPropName), guaranteeUseDatum.getLong("fid")};
                    upgradeIds.add(guaranteeUseDatum.getString("fid"));
                    DB.execute(DBRouteConst.TMC, updateSql, params);
                    i += 1;
                }
            }catch (Exception e){
                // a source bill that cannot be queried is skipped
                logger.info("query exception:{}", e.getMessage());
            }
        }
        logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
        // The count covers only rows actually updated, not rows skipped or rows whose query
        // failed.
        return i;
    }
}
