// Stand-in for the host platform: the in-memory data store, one table of records per entity.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept in stored form: values converted to the metadata's Java types, references as
 * Long ids (null when empty), entries and mulrefs as collections of stored rows. Loading copies a
 * record out and resolves each reference against the referenced entity's table; a reference
 * whose record is not stored (or that leads back into itself) loads as an object holding only
 * its id. Values under names the metadata does not know are kept and copied as they are.
 */
public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /** Drops all stored data, and empties the database's tables. */
    public static synchronized void reset() {
        TABLES.clear();
        DB.reset();
    }

    /**
     * For the operation runner: the tables as they are now, to put back when an operation fails.
     * Stored records are replaced on save, never changed in place, so the records are shared.
     */
    static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    /** For the operation runner: puts back the tables of a snapshot (a rollback). */
    static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        TABLES.clear();
        snapshot.forEach((name, table) -> TABLES.put(name, new LinkedHashMap<>(table)));
    }

    /**
     * A new object of the entity's type, its fields at their empty values as the form model fills
     * them; its id is 0 (not stored yet), as the code tests it.
     */
    public static DynamicObject newObject(String entityName) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        fillDefaults(object);
        object.set("id", 0L);
        return object;
    }

    /** Sets each unset number, text and boolean field to 0, "" or false. */
    public static void fillDefaults(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Class<?> javaType = property.getPropertyType();
            if (javaType == null || obj.get(property.getName()) != null) {
                continue;
            }
            Object empty = null;
            if (Boolean.class.equals(javaType) || boolean.class.equals(javaType)) {
                empty = Boolean.FALSE;
            } else if (BigDecimal.class.equals(javaType)) {
                empty = BigDecimal.ZERO;
            } else if (Long.class.equals(javaType) || long.class.equals(javaType)) {
                empty = 0L;
            } else if (Integer.class.equals(javaType) || int.class.equals(javaType)) {
                empty = 0;
            } else if (String.class.equals(javaType)) {
                empty = "";
            }
            if (empty != null) {
                obj.set(property.getName(), empty);
            }
        }
    }

    /**
     * Inserts or replaces each object by its id; a bill loaded with some fields only (an
     * operation's) replaces only those. Objects and entry rows without an id get a new one from
     * DB.genLongId, written into the given objects. Returns the given objects.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            String entityName = object.getDataEntityType().getName();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
            DynamicObject full = object.getDataEntityType() == type ? object : PartialBill.merged(object);
            DynamicObject stored = toStored(full, type, entityName);
            table(entityName).put((Long) stored.get("id"), stored);
        }
        return objects;
    }

    /** The record with that id, loaded, or null. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        Long id = toId(pk);
        DynamicObject stored = id == null ? null : table(entityName).get(id);
        return stored == null ? null : fromStored(entityName, stored);
    }

    /** The stored records with those ids, loaded, in the order of the ids; missing ids are skipped. */
    public static synchronized DynamicObject[] load(String entityName, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = load(entityName, pk);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The records matching all filters, loaded, in store order. */
    public static synchronized DynamicObject[] load(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new StoreQuery(entityName).matching(filters)) {
            result.add(fromStored(entityName, stored));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized boolean exists(String entityName, QFilter[] filters) {
        return !new StoreQuery(entityName).matching(filters).isEmpty();
    }

    /** Removes the records matching all filters; returns how many. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> matching = new StoreQuery(entityName).matching(filters);
        Map<Long, DynamicObject> table = table(entityName);
        for (DynamicObject stored : matching) {
            table.remove((Long) stored.get("id"));
        }
        return matching.size();
    }

    /** Removes the record with that id; false if there was none. */
    public static synchronized boolean delete(String entityName, Object pk) {
        Long id = toId(pk);
        return id != null && table(entityName).remove(id) != null;
    }

    /** Flat rows keyed by the selected names or aliases (see StoreQuery). */
    public static synchronized DynamicObjectCollection query(String entityName, String selectFields,
                                                             QFilter[] filters, String orderBy, int top) {
        return new StoreQuery(entityName).query(selectFields, filters, orderBy, top);
    }

    /** The same flat rows as a DataSet; selector items may also be expressions. */
    public static synchronized DataSet queryDataSet(String entityName, String selectFields,
                                                    QFilter[] filters, String orderBy) {
        return new StoreQuery(entityName).queryDataSet(selectFields, filters, orderBy);
    }

    /** A deep copy; without ids (header and entry rows) when clearIds, so saving it adds a new record. */
    public static DynamicObject copy(DynamicObject object, boolean clearIds) {
        DynamicObject copy = (DynamicObject) copyValue(object);
        if (clearIds) {
            copy.set("id", null);
            for (IDataEntityProperty property : copy.getDataEntityType().getProperties()) {
                if (copy.get(property.getName()) instanceof DynamicObjectCollection rows) {
                    rows.forEach(row -> row.set("id", null));
                }
            }
        }
        return copy;
    }

    // ---- for StoreQuery

    /** The stored records of the entity, in store order (live view: read only). */
    static Collection<DynamicObject> records(String entityName) {
        return table(entityName).values();
    }

    static DynamicObject record(String entityName, Long id) {
        return id == null ? null : table(entityName).get(id);
    }

    // ---- stored form

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> {
            EntityMetadataCache.getDataEntityType(name);
            return new LinkedHashMap<>();
        });
    }

    private static DynamicObject toStored(DynamicObject source, DynamicObjectType type, String table) {
        DynamicObject stored = new DynamicObject(type);
        Long id = toId(source.getPkValue());
        if (id == null) {
            id = DB.genLongId(table);
            source.set("id", id);
        }
        stored.set("id", id);
        for (String name : source.getValueNames()) {
            if ("id".equals(name)) {
                continue;
            }
            Object value = source.get(name);
            IDataEntityProperty property = type.getProperties().get(name);
            if (property instanceof DynamicProperty dynamic) {
                stored.set(name, toStoredValue(dynamic, value, type, table));
            } else {
                stored.set(name, copyValue(value));
            }
        }
        // Every entry is present in stored form, empty when never set.
        for (IDataEntityProperty property : type.getProperties()) {
            if (isCollection(property) && !stored.getValueNames().contains(property.getName())) {
                stored.set(property.getName(), toStoredValue((DynamicProperty) property, null, type, table));
            }
        }
        return stored;
    }

    private static Object toStoredValue(DynamicProperty property, Object value, DynamicObjectType owner,
                                        String table) {
        Class<?> javaType = property.getPropertyType();
        if (DynamicObjectCollection.class.equals(javaType)) {
            DynamicObjectType rowType = property.getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            if (value instanceof Collection<?> sourceRows) {
                for (Object row : sourceRows) {
                    rows.add(toStored((DynamicObject) row, rowType, table));
                }
            } else if (value != null) {
                throw badValue(owner, property, value);
            }
            return rows;
        }
        if (value == null) {
            return null;
        }
        try {
            if (DynamicObject.class.equals(javaType)) {
                return value instanceof DynamicObject ref ? toId(ref.getPkValue()) : toId(value);
            }
            return convert(javaType, value);
        } catch (IllegalArgumentException e) {
            throw badValue(owner, property, value);
        }
    }

    /** Converts a value to a metadata Java type (String, Long, Integer, BigDecimal, Boolean, Date). */
    static Object convert(Class<?> javaType, Object value) {
        if (value == null || javaType.isInstance(value) && !(value instanceof Date)) {
            return value;
        }
        if (javaType == String.class) {
            if (value instanceof BigDecimal decimal) {
                return decimal.toPlainString();
            }
            if (value instanceof Number || value instanceof Boolean || value instanceof LocaleString) {
                return value.toString();
            }
        } else if (javaType == Long.class || javaType == Integer.class || javaType == BigDecimal.class) {
            BigDecimal number = toDecimal(value);
            if (number == null) {
                return null;
            }
            if (javaType == Long.class) {
                return number.longValueExact();
            }
            return javaType == Integer.class ? (Object) number.intValueExact() : number;
        } else if (javaType == Boolean.class) {
            if (value instanceof String text) {
                String t = text.trim();
                if (t.equals("1") || t.equalsIgnoreCase("true")) {
                    return true;
                }
                if (t.isEmpty() || t.equals("0") || t.equalsIgnoreCase("false")) {
                    return false;
                }
            } else if (value instanceof Number number) {
                return number.doubleValue() != 0;
            }
        } else if (javaType == Date.class && value instanceof Date date) {
            return new Date(date.getTime());
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + javaType);
    }

    /** A number or numeric text as a BigDecimal; blank text gives null. */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number number) {
            return new BigDecimal(number.toString());
        }
        if (value instanceof String text) {
            return text.isBlank() ? null : new BigDecimal(text.trim());
        }
        throw new IllegalArgumentException("not a number: " + value.getClass().getName());
    }

    /** Whether two field values are the same: decimals by value, referenced objects by entity and id. */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
            return x.compareTo(y) == 0;
        }
        return Objects.equals(a, b);
    }

    /** A pk or reference value as a Long id; null, 0 and blank mean none. */
    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject object) {
            pk = object.getPkValue();
        }
        if (pk == null) {
            return null;
        }
        long id = toDecimal(pk).longValueExact();
        return id == 0 ? null : id;
    }

    private static DynamicObject fromStored(String entityName, DynamicObject stored) {
        return fromStored(stored, new HashSet<>(Set.of(entityName + "#" + stored.get("id"))));
    }

    private static DynamicObject fromStored(DynamicObject stored, Set<String> onPath) {
        DynamicObjectType type = stored.getDataEntityType();
        DynamicObject object = new DynamicObject(type);
        for (String name : stored.getValueNames()) {
            Object value = stored.get(name);
            IDataEntityProperty property = type.getProperties().get(name);
            if (property instanceof DynamicProperty dynamic && DynamicObject.class.equals(dynamic.getPropertyType())) {
                object.set(name, resolve(dynamic.getItemType(), (Long) value, onPath));
            } else if (value instanceof DynamicObjectCollection rows && isCollection(property)) {
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copy.add(fromStored(row, onPath));
                }
                object.set(name, copy);
            } else {
                object.set(name, copyValue(value));
            }
        }
        return object;
    }

    private static DynamicObject resolve(DynamicObjectType refType, Long id, Set<String> onPath) {
        if (id == null) {
            return null;
        }
        String key = refType.getName() + "#" + id;
        DynamicObject stored = record(refType.getName(), id);
        if (stored == null || onPath.contains(key)) {
            DynamicObject idOnly = new DynamicObject(refType);
            idOnly.set("id", id);
            return idOnly;
        }
        onPath.add(key);
        try {
            return fromStored(stored, onPath);
        } finally {
            onPath.remove(key);
        }
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject object) {
            DynamicObject copy = new DynamicObject(object.getDataEntityType());
            for (String name : object.getValueNames()) {
                copy.set(name, copyValue(object.get(name)));
            }
            return copy;
        }
        if (value instanceof DynamicObjectCollection rows) {
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add((DynamicObject) copyValue(row)));
            return copy;
        }
        if (value instanceof Date date) {
            return date.clone();
        }
        return value;
    }

    static boolean isCollection(IDataEntityProperty property) {
        return property != null && DynamicObjectCollection.class.equals(property.getPropertyType());
    }

    private static IllegalArgumentException badValue(DynamicObjectType owner, IDataEntityProperty property,
                                                     Object value) {
        return new IllegalArgumentException("DataStore: field '" + property.getName() + "' of "
                + owner.getName() + " (" + property.getPropertyType().getSimpleName()
                + ") cannot hold a " + value.getClass().getName() + ": " + value);
    }
}
