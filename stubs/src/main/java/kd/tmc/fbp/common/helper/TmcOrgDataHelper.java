// Replacement for the framework layer: organisations, org views and the user's org permissions.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcOrgDataHelper {

    private TmcOrgDataHelper() {
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static DynamicObject getCurrentOrg() {
        return getOrgById(RequestContext.get().getOrgId());
    }

    /** The stored bos_org record, or null. */
    public static DynamicObject getOrgById(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name");
    }

    /** The orgs of the view (stored bos_org_structure rows), in stored order. */
    public static List<Long> getOrgIds(Long orgViewId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject node : viewNodes(orgViewId)) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }

    private static DynamicObjectCollection viewNodes(Long orgViewId) {
        return QueryServiceHelper.query("bos_org_structure", "org,parent,org.name orgname",
                new QFilter[]{new QFilter("view.id", "=", orgViewId)});
    }

    /** Rows (rowid, orgname, pid, isgroupnode, level) of the org view's tree. */
    public static DataSet getOrgDateSet(Long orgViewId) {
        DynamicObjectCollection nodes = viewNodes(orgViewId);
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject node : nodes) {
            parents.put(node.getLong("org"), node.getLong("parent"));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject node : nodes) {
            long orgId = node.getLong("org");
            // A parent outside the view makes the org a root (pid 0); level 1 is a root.
            long pid = parents.containsKey(node.getLong("parent")) ? node.getLong("parent") : 0L;
            int level = 1;
            for (Long up = parents.get(orgId); parents.containsKey(up) && level <= parents.size(); up = parents.get(up)) {
                level++;
            }
            String groupNode = parents.containsValue(orgId) ? "1" : "0";
            rows.add(new Object[]{orgId, node.getString("orgname"), pid, groupNode, level});
        }
        RowMeta meta = new RowMeta(new String[]{"rowid", "orgname", "pid", "isgroupnode", "level"},
                new DataType[]{DataType.forClass(Long.class), DataType.StringType, DataType.forClass(Long.class),
                    DataType.StringType, DataType.forClass(Integer.class)});
        return new MemoryDataSet(meta, rows);
    }

    /** The orgs of the user's stored permission rows (bos_userperm) for that entity and permission item. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String formId, String permItemId) {
        QFilter filter = new QFilter("userid", "=", userId).and("entity", "=", formId).and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_userperm", "org", filter.toArray())) {
            Long orgId = row.getLong("org");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** The orgs where the user holds the permission (the same stored rows; never null here). */
    public static List<Long> getCacheUserPermission(Long userId, String appId, String entityName,
            String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityName, permItemId);
    }

    /** Whether a stored permission row (bos_userperm) gives the user that permission in that org. */
    public static boolean hasPermission(String appId, long userId, long orgId, String entityName,
            String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityName, permItemId).contains(orgId);
    }
}
