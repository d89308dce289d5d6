// Stand-in for the host platform: entity metadata by entity name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType not yet");
    }
}
