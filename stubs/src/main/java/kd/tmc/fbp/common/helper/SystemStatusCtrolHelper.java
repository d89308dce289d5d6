// Replacement for the framework layer: system status settings of organisations (stored in fbp_systemstatus).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemStatusCtrolHelper {

    private SystemStatusCtrolHelper() {
    }

    /** The standard currency set for the org, or null. */
    public static DynamicObject getStandardCurrency(long orgId) {
        DynamicObject status = QueryServiceHelper.queryOne("fbp_systemstatus", "standardcurrency",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
        if (status == null || status.getLong("standardcurrency") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(status.getLong("standardcurrency"), "bd_currency",
                "id,name,amtprecision");
    }
}
