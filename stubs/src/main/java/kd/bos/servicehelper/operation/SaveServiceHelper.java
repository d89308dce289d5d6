// Stand-in for the host platform: storing data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save not yet");
    }

    public static void update(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.update not yet");
    }
}
