// Replacement for the framework layer: links between source bills and the bills made from them.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcBotpHelper {

    // One stored row per link: source entity and id, target entity and id.
    private static final String LINK_ENTITY = "botp_billtracker";

    private TmcBotpHelper() {
    }

    /** The whole source bill the target bill was made from, or null when there is no stored one. */
    public static DynamicObject getSourceBill(String targetEntity, Object targetBillId, String sourceEntity) {
        QFilter[] filters = {new QFilter("targetentity", "=", targetEntity),
                new QFilter("targetid", "=", targetBillId), new QFilter("sourceentity", "=", sourceEntity)};
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, "sourceid", filters)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{link.getLong("sourceid")},
                    EntityMetadataCache.getDataEntityType(sourceEntity));
            if (bills.length > 0) {
                return bills[0];
            }
        }
        return null;
    }

    /** Ids of the bills of the target entity made from the source bill (empty when none). */
    public static Long[] getTargetBillIds(String srcEntity, Object srcBillId, String targetEntity) {
        QFilter[] filters = {new QFilter("sourceentity", "=", srcEntity),
                new QFilter("sourceid", "=", srcBillId), new QFilter("targetentity", "=", targetEntity)};
        DynamicObjectCollection links = QueryServiceHelper.query(LINK_ENTITY, "targetid", filters);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject link : links) {
            Long id = link.getLong("targetid");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids.toArray(new Long[0]);
    }
}
