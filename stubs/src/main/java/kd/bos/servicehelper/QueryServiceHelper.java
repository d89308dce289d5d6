// Stand-in for the host platform: flat queries over the store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.exists not yet");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.query not yet");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        throw new UnsupportedOperationException("QueryServiceHelper.query not yet");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryOne not yet");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryDataSet not yet");
    }
}
