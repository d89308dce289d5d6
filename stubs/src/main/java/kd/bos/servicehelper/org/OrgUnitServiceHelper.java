// Stand-in for the host platform: org structure lookups on the stored orgs (bos_org).
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** True when the org's functions (bos_org.orgfunctions, e.g. ",10,15,") include the number. */
    public static boolean checkOrgFunction(Long orgId, String orgFuncNumber) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "orgfunctions",
                new QFilter[]{new QFilter("id", "=", orgId)});
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split(",")).contains(orgFuncNumber);
    }

    /** The company of an org (bos_org.company); key "id" holds its id as a Long. Empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>(4);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company.id,company.name",
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (org != null && org.getLong("company.id") != 0L) {
            company.put("id", org.getLong("company.id"));
            company.put("name", org.getString("company.name"));
        }
        return company;
    }
}
