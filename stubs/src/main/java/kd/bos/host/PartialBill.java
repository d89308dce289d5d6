// Stand-in for the host platform: a bill loaded with only the fields an operation asks for, and its merge back into the stored bill.
package kd.bos.host;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The loaded bill has a type of its own holding only the selected properties, as the platform's
 * operations load bills. Selector items: a header field; an entry field as "entry.field" or by
 * its bare name; an entry alone. An entry named alone comes with all its fields, unless some of
 * its fields are named too: then it holds only those. A reference comes whole. Names the entity
 * does not have are ignored.
 */
final class PartialBill {

    private final DynamicObjectType fullType;
    private final DynamicObjectType type;

    PartialBill(String entity, Collection<String> selector) {
        fullType = EntityMetadataCache.getDataEntityType(entity);
        Set<String> header = new LinkedHashSet<>();
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        Map<String, String> entryOfField = new HashMap<>();
        for (IDataEntityProperty property : fullType.getProperties()) {
            if (isEntry(property)) {
                for (IDataEntityProperty field : ((DynamicProperty) property).getItemType().getProperties()) {
                    entryOfField.putIfAbsent(field.getName(), property.getName());
                }
            }
        }
        for (String item : selector) {
            String name = item.trim();
            int dot = name.indexOf('.');
            String head = dot < 0 ? name : name.substring(0, dot);
            IDataEntityProperty property = fullType.getProperties().get(head);
            if (isEntry(property)) {
                Set<String> fields = entries.computeIfAbsent(head, key -> new LinkedHashSet<>());
                if (dot >= 0) {
                    String field = name.substring(dot + 1).split("\\.")[0];
                    if (((DynamicProperty) property).getItemType().getProperties().containsKey(field)) {
                        fields.add(field);
                    }
                }
            } else if (property != null) {
                header.add(head);
            } else if (dot < 0 && entryOfField.containsKey(name)) {
                entries.computeIfAbsent(entryOfField.get(name), key -> new LinkedHashSet<>()).add(name);
            }
        }
        type = new DynamicObjectType(fullType.getName(), fullType.getDisplayName());
        type.getProperties().add(fullType.getProperties().get("id"));
        for (String name : header) {
            type.getProperties().add(fullType.getProperties().get(name));
        }
        for (Map.Entry<String, Set<String>> entry : entries.entrySet()) {
            DynamicProperty property = (DynamicProperty) fullType.getProperties().get(entry.getKey());
            DynamicObjectType fullRow = property.getItemType();
            DynamicObjectType row = new DynamicObjectType(fullRow.getName(), fullRow.getDisplayName());
            row.getProperties().add(fullRow.getProperties().get("id"));
            for (IDataEntityProperty field : fullRow.getProperties()) {
                if (entry.getValue().isEmpty() || entry.getValue().contains(field.getName())) {
                    row.getProperties().add(field);
                }
            }
            type.getProperties().add(new DynamicProperty(property.getName(), property.getDisplayName(),
                    DynamicObjectCollection.class, row));
        }
    }

    /** The stored bill cut down to the selected properties. */
    DynamicObject load(DynamicObject stored) {
        return copy(stored, type);
    }

    /**
     * The stored bill with the values the partial bill holds written over it; the partial bill
     * itself when none is stored.
     */
    static DynamicObject merged(DynamicObject partial) {
        String entity = partial.getDataEntityType().getName();
        DynamicObject stored = DataStore.load(entity, partial.getPkValue());
        if (stored == null) {
            return partial;
        }
        for (String name : partial.getValueNames()) {
            Object value = partial.get(name);
            if (isEntry(stored.getDataEntityType().getProperties().get(name))) {
                stored.set(name, mergeRows(stored.getDynamicObjectCollection(name), (DynamicObjectCollection) value));
            } else {
                stored.set(name, value);
            }
        }
        return stored;
    }

    // Rows kept by the partial bill keep their unloaded fields; rows it dropped are dropped.
    private static DynamicObjectCollection mergeRows(DynamicObjectCollection storedRows,
            DynamicObjectCollection partialRows) {
        DynamicObjectCollection rows = new DynamicObjectCollection(storedRows.getDynamicObjectType());
        if (partialRows == null) {
            return rows;
        }
        for (DynamicObject partialRow : partialRows) {
            DynamicObject row = storedRows.stream()
                    .filter(r -> partialRow.getPkValue() != null && partialRow.getPkValue().equals(r.getPkValue()))
                    .findFirst().orElseGet(() -> new DynamicObject(storedRows.getDynamicObjectType()));
            for (String name : partialRow.getValueNames()) {
                row.set(name, partialRow.get(name));
            }
            rows.add(row);
        }
        return rows;
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (isEntry(property)) {
                DynamicObjectType rowType = ((DynamicProperty) property).getItemType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, rowType));
                }
                copy.set(name, rows);
            } else if (source.getValueNames().contains(name)) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }

    private static boolean isEntry(IDataEntityProperty property) {
        return property != null && DynamicObjectCollection.class.equals(property.getPropertyType());
    }
}
