// Stand-in for the host platform: in-memory data entity, values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** Objects with an id (references) are equal when entity and id are; one without an id only to itself. */
    @Override
    public boolean equals(Object other) {
        Long id = DataStore.toId(this);
        return this == other || id != null && other instanceof DynamicObject that
                && type.getName().equals(that.type.getName()) && id.equals(DataStore.toId(that));
    }

    @Override
    public int hashCode() {
        Long id = DataStore.toId(this);
        return id == null ? System.identityHashCode(this) : Objects.hash(type.getName(), id);
    }

    /** True if the type declares the property or a value has been set under that name. */
    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    /**
     * The value under that name. A name that is not a key itself but has dots ("org.id") is a
     * path through referenced objects; an empty reference on the way gives null.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        Object ref = get(head);
        if (ref == null) {
            return null;
        }
        if (ref instanceof DynamicObject refObject) {
            return refObject.get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("DynamicObject.get: '" + head + "' in path '" + name
                + "' of " + type.getName() + " holds a " + ref.getClass().getName()
                + ", not a referenced object");
    }

    /** For the host: the names holding a value (set or loaded), in the order first set. */
    public Set<String> getValueNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            throw wrongType(name, value, "String");
        }
        return value.toString();
    }

    /** An unset value reads as 0. */
    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String text) {
            return text.isBlank() ? 0L : Long.parseLong(text.trim());
        }
        throw wrongType(name, value, "long");
    }

    /** An unset value reads as 0. */
    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String text) {
            return text.isBlank() ? 0 : Integer.parseInt(text.trim());
        }
        throw wrongType(name, value, "int");
    }

    /** An unset value reads as 0: the code sums and compares amounts without null checks. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (!(value instanceof Number || value instanceof String)) {
            throw wrongType(name, value, "BigDecimal");
        }
        BigDecimal decimal = DataStore.toDecimal(value);
        return decimal == null ? BigDecimal.ZERO : decimal;
    }

    /** An unset value reads as false; "1"/"true" and non-zero numbers read as true. */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        if (value instanceof String text) {
            return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
        }
        if (value instanceof Number number) {
            return number.doubleValue() != 0;
        }
        throw wrongType(name, value, "boolean");
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw wrongType(name, value, "Date");
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw wrongType(name, value, "DynamicObject");
    }

    /** The entry of that name, created empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryRowType(name));
            values.put(name, rows);
            return rows;
        }
        if (value instanceof DynamicObjectCollection rows) {
            return rows;
        }
        throw wrongType(name, value, "DynamicObjectCollection");
    }

    private boolean isEntry(String name) {
        return type.getProperties().get(name) instanceof DynamicProperty property
                && DynamicObjectCollection.class.equals(property.getPropertyType());
    }

    private DynamicObjectType entryRowType(String name) {
        if (type.getProperties().get(name) instanceof DynamicProperty property
                && property.getItemType() != null) {
            return property.getItemType();
        }
        return new DynamicObjectType(name);
    }

    private IllegalStateException wrongType(String name, Object value, String wanted) {
        return new IllegalStateException("DynamicObject: property '" + name + "' of "
                + type.getName() + " holds a " + value.getClass().getName() + ", not a " + wanted);
    }
}
