/*
 * Rejects an imported row whose bill number already exists on a stored guarantee letter, then,
 * after import, reloads the saved bills and sets each business status from its bill status before
 * writing them back.
 */
package kd.tmc.gm.oppplugin.letterofguarantee;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcImportPlugin;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * @description 保函数据导入插件
 */
public class LetterOfGuaranteeImportPlugin extends AbstractTmcImportPlugin {

    @Override
    public void validate(Map<String, Object> data) {
        // A row with no billno skips the duplicate check entirely.
        Object billNo = data.get("billno");
        if (billNo != null) {
            QFilter filter = new QFilter("billno", "=", billNo.toString());
            if (QueryServiceHelper.exists("gm_letterofguarantee", filter.toArray())) {
                // Throwing stops this row with a localized message that names the duplicate
                // number.
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s已存在，请检查", "LetterOfGuaranteeImportPlugin_0", "tmc-gm-opplugin"), billNo));
            }
        }
    }

    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importLogs) {
        // Bills are reloaded by the imported primary keys so their stored billstatus can be read.
        DynamicObject[] letterOfGuaranteeBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("gm_letterofguarantee"));
        for (DynamicObject letterOfGuaranteeBill : letterOfGuaranteeBills) {
            // Status "C" maps to REGISTERED; any other value, including null, maps to REGISTERING.
            if ("C".equals(letterOfGuaranteeBill.getString("billstatus"))) {
                letterOfGuaranteeBill.set("bizstatus", BizStatusEnum.REGISTERED.getValue());
            } else {
                letterOfGuaranteeBill.set("bizstatus", BizStatusEnum.REGISTERING.getValue());
            }
        }
        // One batch update writes the new status of every loaded bill.
        SaveServiceHelper.update(letterOfGuaranteeBills);
    }
}
