// Replacement for the framework layer: loading, checking and saving bills in the data store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

// Loads give whole objects; the selectors name only what the callers read.
public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    /** A deep copy without ids (header and entry rows), so saving it adds a new bill. */
    public static DynamicObject clone(DynamicObject obj) {
        return DataStore.copy(obj, true);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    /** Null when no bill has that id. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    /** Null when no bill has that id. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return DataStore.load(entityName, pk);
    }

    /** The first bill matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] bills = DataStore.load(entityName, filters);
        return bills.length == 0 ? null : bills[0];
    }

    /** The store is the only cache: the same as loadSingle. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static void save(DynamicObject[] objs) {
        DataStore.save(objs);
    }
}
