// Stand-in for the host platform: storing data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores copies; objects and entry rows without an id get one. Returns the given objects. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }
}
