// Stand-in for the host platform: the one concrete property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;
    private final Class<?> propertyType;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, LocaleString displayName, Class<?> propertyType) {
        this(name, displayName, propertyType, null);
    }

    /**
     * For the host's metadata: itemType is the row type of an entry (propertyType
     * DynamicObjectCollection) or the type of a referenced object (propertyType DynamicObject).
     */
    public DynamicProperty(String name, LocaleString displayName, Class<?> propertyType,
                           DynamicObjectType itemType) {
        this.name = name;
        this.displayName = displayName;
        this.propertyType = propertyType;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
