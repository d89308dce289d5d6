// Stand-in for the host platform: org structure lookups.
package kd.bos.servicehelper.org;

import java.util.Map;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static boolean checkOrgFunction(Long orgId, String orgFuncNumber) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.checkOrgFunction not yet");
    }

    /** The company of an org; key "id" holds its id as a Long. */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getCompanyByOrg not yet");
    }
}
