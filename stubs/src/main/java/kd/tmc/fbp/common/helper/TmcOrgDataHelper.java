// Replacement for the framework layer: organisations, org views and the user's org permissions.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class TmcOrgDataHelper {

    private TmcOrgDataHelper() {
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static DynamicObject getCurrentOrg() {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getCurrentOrg not yet");
    }

    public static DynamicObject getOrgById(Long orgId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getOrgById not yet");
    }

    public static List<Long> getOrgIds(Long orgViewId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getOrgIds not yet");
    }

    /** Rows (rowid, orgname, pid, isgroupnode, level) of the org view's tree. */
    public static DataSet getOrgDateSet(Long orgViewId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getOrgDateSet not yet");
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String formId, String permItemId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getAuthorizedBankOrgId not yet");
    }

    /** The orgs where the user holds the permission, or null when unknown. */
    public static List<Long> getCacheUserPermission(Long userId, String appId, String entityName,
            String permItemId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.getCacheUserPermission not yet");
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String entityName,
            String permItemId) {
        throw new UnsupportedOperationException("TmcOrgDataHelper.hasPermission not yet");
    }
}
