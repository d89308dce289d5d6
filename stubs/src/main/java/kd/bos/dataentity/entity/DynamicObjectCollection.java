// Stand-in for the host platform: rows of an entry or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = Objects.requireNonNull(rowType, "rowType");
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a new row of the row type, its fields at their empty values, and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        DataStore.fillDefaults(row);
        add(row);
        return row;
    }
}
