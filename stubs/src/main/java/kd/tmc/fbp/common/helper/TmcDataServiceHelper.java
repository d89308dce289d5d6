// Replacement for the framework layer: loading, checking and saving bills in the data store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.newDynamicObject not yet");
    }

    public static DynamicObject clone(DynamicObject obj) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.clone not yet");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.exists not yet");
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.load not yet");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.loadSingle not yet");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.loadSingle not yet");
    }

    /** The first bill matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.loadSingle not yet");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.loadSingleFromCache not yet");
    }

    public static void save(DynamicObject[] objs) {
        throw new UnsupportedOperationException("TmcDataServiceHelper.save not yet");
    }
}
