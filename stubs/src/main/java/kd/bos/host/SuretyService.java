// Stand-in for the host platform: the surety service of app tmc/fbd (debt statuses in fbd_suretydebt).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

public class SuretyService {

    /** Sets the status on the registered debts of the bill; a bill with no registered debt changes nothing. */
    public void updateDebtStatus(SuretyDebtEntryStatusInfo info) {
        DynamicObject[] debts = BusinessDataServiceHelper.load("fbd_suretydebt", "id,srcbillid,srcentity,bizstatus",
                new QFilter[]{new QFilter("srcbillid", "=", info.getId()),
                        new QFilter("srcentity", "=", info.getEntityName())});
        for (DynamicObject debt : debts) {
            debt.set("bizstatus", info.getBizStatus());
        }
        if (debts.length > 0) {
            SaveServiceHelper.save(debts);
        }
    }
}
