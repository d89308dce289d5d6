// Stand-in for the host platform: loading and creating whole data entities from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.newDynamicObject not yet");
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load not yet");
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load not yet");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle not yet");
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle not yet");
    }
}
