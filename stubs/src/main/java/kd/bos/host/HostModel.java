// Stand-in for the host platform: the data model of an open form, its values on one DynamicObject.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * setValue converts the value to the field's type (a pk for a base-data field loads the referenced
 * object, from the entity its type field names for a multi-type one; 0 or null clears it), marks
 * the data changed and fires propertyChanged on the form's plug-ins when the value really changes.
 * Between beginInit and endInit no event fires. Entry fields without a row index act on the
 * entry's current row.
 */
public class HostModel extends AbstractFormDataModel {

    private record Slot(String entry, IDataEntityProperty property) {
    }

    private final DynamicObjectType type;
    private final HostView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    HostModel(DynamicObjectType type, HostView view) {
        this.type = type;
        this.view = view;
    }

    /**
     * New data: every field at its type's empty value, "id" 0, and the given entry rows. A bill
     * (a form with billstatus) starts saved ("A") and in the current org.
     */
    void createNewData(Map<String, Integer> entryRows) {
        DynamicObject obj = new DynamicObject(type);
        DataStore.fillDefaults(obj);
        if (obj.get("id") == null) {
            obj.set("id", 0L);
        }
        if (type.getProperties().containsKey("billstatus")) {
            obj.set("billstatus", "A");
            IDataEntityProperty org = type.getProperties().get("org");
            if (org != null && DynamicObject.class.equals(org.getPropertyType())) {
                obj.set("org", toReference(org, RequestContext.get().getOrgId()));
            }
        }
        this.data = obj;
        currentRows.clear();
        beginInit();
        entryRows.forEach((entry, count) -> batchCreateNewEntryRow(entry, count));
        endInit();
    }

    void loadData(DynamicObject loaded) {
        this.data = loaded;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String prop) {
        Slot slot = require(prop);
        if (slot.entry() == null) {
            return data.get(prop);
        }
        return getValue(prop, getEntryCurrentRowIndex(slot.entry()));
    }

    @Override
    public Object getValue(String prop, int rowIndex) {
        Slot slot = require(prop);
        if (slot.entry() == null) {
            return data.get(prop);
        }
        if (rowIndex < 0) {
            return null;
        }
        return getEntryEntity(slot.entry()).get(rowIndex).get(prop);
    }

    // Entries here have no sub-entries, so the parent row index has nothing to select.
    @Override
    public Object getValue(String prop, int rowIndex, int parentRowIndex) {
        return getValue(prop, rowIndex);
    }

    @Override
    public void setValue(String prop, Object value) {
        Slot slot = require(prop);
        setValue(prop, value, slot.entry() == null ? 0 : getEntryCurrentRowIndex(slot.entry()));
    }

    @Override
    public void setValue(String prop, Object value, int rowIndex) {
        Slot slot = require(prop);
        DynamicObject target = data;
        if (slot.entry() != null) {
            if (rowIndex < 0) {
                throw new IllegalStateException("HostModel.setValue: entry " + slot.entry() + " has no current row for " + prop);
            }
            target = getEntryEntity(slot.entry()).get(rowIndex);
        }
        Object newValue = convert(slot.property(), value, target);
        Object oldValue = target.get(prop);
        if (DataStore.sameValue(oldValue, newValue)) {
            return;
        }
        target.set(prop, newValue);
        dataChanged = true;
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(slot.property(),
                    new ChangeData[]{new ChangeData(slot.entry() == null ? 0 : rowIndex, oldValue, newValue)});
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        requireEntry(entryKey);
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    /** The focused row; the first row when none was focused; -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        TableValueSetter empty = new TableValueSetter();
        for (int i = 0; i < rowCount; i++) {
            empty.addRow();
        }
        return batchCreateNewEntryRow(entryKey, empty);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] indexes = new int[rows.getRows().size()];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = entry.addNew();
            Object[] values = rows.getRows().get(i);
            for (int f = 0; f < rows.getFields().size() && f < values.length; f++) {
                String field = rows.getFields().get(f);
                IDataEntityProperty property = entry.getDynamicObjectType().getProperties().get(field);
                row.set(field, property == null ? values[f] : convert(property, values[f]));
            }
            indexes[i] = entry.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (indexes.length == 0) {
            return indexes;
        }
        rowsAdded(entryKey, added, indexes[indexes.length - 1]);
        return indexes;
    }

    /** An empty row put before that row (the rows from it move down), focused; afterAddRow fires. */
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        entry.addNew();
        entry.add(rowIndex, entry.remove(entry.size() - 1));
        rowsAdded(entryKey, new RowDataEntity[]{new RowDataEntity(rowIndex)}, rowIndex);
        return rowIndex;
    }

    /** Focuses the last added row and, outside initialisation, fires afterAddRow for the added rows. */
    private void rowsAdded(String entryKey, RowDataEntity[] added, int focusRow) {
        currentRows.put(entryKey, focusRow);
        dataChanged = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.getProperties().get(entryKey), added,
                    added[0].getRowIndex());
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterAddRow(args);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        if (!entry.isEmpty()) {
            entry.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    /** Indexes past the end are skipped; afterDeleteRow gets the indexes as given. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        boolean removed = false;
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
                removed = true;
            }
        }
        if (!removed) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(type.getProperties().get(entryKey), rowIndexes);
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterDeleteRow(args);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** The entry holding the field, or null for a header field (or an unknown key). */
    String entryOf(String prop) {
        Slot slot = locate(prop);
        return slot == null ? null : slot.entry();
    }

    IDataEntityProperty propertyOf(String prop) {
        return require(prop).property();
    }

    private Slot require(String prop) {
        Slot slot = locate(prop);
        if (slot == null) {
            throw new IllegalArgumentException("HostModel: form " + type.getName() + " has no field " + prop);
        }
        return slot;
    }

    private void requireEntry(String entryKey) {
        IDataEntityProperty property = type.getProperties().get(entryKey);
        if (property == null || !DynamicObjectCollection.class.equals(property.getPropertyType())) {
            throw new IllegalArgumentException("HostModel: form " + type.getName() + " has no entry " + entryKey);
        }
    }

    private Slot locate(String prop) {
        IDataEntityProperty header = type.getProperties().get(prop);
        if (header != null) {
            return new Slot(null, header);
        }
        if ("id".equals(prop)) {
            return new Slot(null, new DynamicProperty("id", null, Long.class));
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty entry && DynamicObjectCollection.class.equals(entry.getPropertyType())
                    && entry.getItemType() != null) {
                IDataEntityProperty field = entry.getItemType().getProperties().get(prop);
                if (field != null) {
                    return new Slot(entry.getName(), field);
                }
            }
        }
        return null;
    }

    // A multi-type base-data field (FormMeta.typeField) loads the pk from the entity its type field names.
    private Object convert(IDataEntityProperty property, Object value, DynamicObject target) {
        String typeField = view.meta().typeField(property.getName());
        if (typeField != null && value != null && !(value instanceof DynamicObject)) {
            Object entity = target.getDataEntityType().getProperties().containsKey(typeField)
                    ? target.get(typeField) : data.get(typeField);
            if (entity instanceof String name && !name.isBlank()) {
                return toReference(EntityMetadataCache.getDataEntityType(name), value);
            }
        }
        return convert(property, value);
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        Class<?> javaType = property.getPropertyType();
        if (javaType == null || DynamicObjectCollection.class.equals(javaType)) {
            return value;
        }
        if (DynamicObject.class.equals(javaType)) {
            return toReference(property, value);
        }
        if (value instanceof DynamicObject ref && !DynamicObject.class.equals(javaType)) {
            value = ref.getPkValue();
        }
        if (Long.class.equals(javaType) || long.class.equals(javaType)) {
            return value == null ? 0L : toNumber(value).longValue();
        }
        if (Integer.class.equals(javaType) || int.class.equals(javaType)) {
            return value == null ? 0 : toNumber(value).intValue();
        }
        if (BigDecimal.class.equals(javaType)) {
            BigDecimal decimal = value == null ? null : DataStore.toDecimal(value);
            return decimal == null ? BigDecimal.ZERO : decimal;
        }
        if (Boolean.class.equals(javaType) || boolean.class.equals(javaType)) {
            if (value == null) {
                return Boolean.FALSE;
            }
            return value instanceof Boolean flag ? flag : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
        }
        if (String.class.equals(javaType)) {
            return value == null ? null : value.toString();
        }
        if (Date.class.equals(javaType) && value != null && !(value instanceof Date)) {
            throw new IllegalArgumentException("HostModel: " + property.getName() + " takes a date, not " + value);
        }
        return value;
    }

    private static Object toReference(IDataEntityProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        DynamicObjectType refType = property instanceof DynamicProperty p ? p.getItemType() : null;
        if (refType == null) {
            throw new IllegalStateException("HostModel: base-data field " + property.getName() + " has no referenced type");
        }
        return toReference(refType, value);
    }

    private static Object toReference(DynamicObjectType refType, Object value) {
        if (value instanceof Number number && number.longValue() == 0L || "".equals(value)) {
            return null;
        }
        Object pk = value instanceof String text ? Long.valueOf(text.trim()) : value;
        DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[]{pk}, refType);
        return loaded.length == 0 ? null : loaded[0];
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text);
    }
}
