// Stand-in for the host platform: loading and creating whole data entities from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

// Loads give whole objects: a selector only names what the caller reads, so it is not applied
// (a name the entity does not have is therefore no error either).
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return DataStore.load(type.getName(), pkIds);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    /** Null when no record has that id. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return DataStore.load(entityName, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = DataStore.load(entityName, filters);
        return objects.length == 0 ? null : objects[0];
    }
}
