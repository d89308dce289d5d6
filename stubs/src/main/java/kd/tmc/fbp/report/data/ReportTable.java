// Replacement for the framework layer: a DataSet read into rows, so the report bases can build trees.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class ReportTable {

    final List<String> names;
    final List<DataType> types;
    final List<Object[]> rows = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();

    private ReportTable(List<String> names, List<DataType> types) {
        this.names = names;
        this.types = types;
        for (int i = 0; i < names.size(); i++) {
            index.put(names.get(i), i);
        }
    }

    /** Reads a copy of ds, so ds stays readable. */
    static ReportTable of(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        ReportTable table = new ReportTable(new ArrayList<>(Arrays.asList(meta.getFieldNames())),
                new ArrayList<>(Arrays.asList(meta.getDataTypes())));
        for (Row row : ds.copy()) {
            Object[] values = new Object[table.names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(table.names.get(i));
            }
            table.rows.add(values);
        }
        return table;
    }

    boolean has(String name) {
        return index.containsKey(name);
    }

    Object get(Object[] row, String name) {
        return row[column(name)];
    }

    void set(Object[] row, String name, Object value) {
        row[column(name)] = value;
    }

    private int column(String name) {
        Integer i = index.get(name);
        if (i == null) {
            throw new IllegalArgumentException("report data has no field " + name + ": " + names);
        }
        return i;
    }

    /** Same columns plus one (kept when already there), no rows. */
    ReportTable withColumn(String name, Class<?> type) {
        ReportTable table = new ReportTable(new ArrayList<>(names), new ArrayList<>(types));
        if (!table.has(name)) {
            table.index.put(name, table.names.size());
            table.names.add(name);
            table.types.add(DataType.forClass(type));
        }
        return table;
    }

    /** The given columns of this table, no rows. */
    ReportTable project(List<String> columns) {
        List<DataType> columnTypes = new ArrayList<>();
        for (String name : columns) {
            columnTypes.add(types.get(column(name)));
        }
        return new ReportTable(new ArrayList<>(columns), columnTypes);
    }

    /** A row of this table from a row of a table whose columns start with the same ones. */
    Object[] extend(Object[] row) {
        return Arrays.copyOf(row, names.size());
    }

    /** A row of this table taking its values by name from a row of another table. */
    Object[] from(ReportTable other, Object[] row) {
        Object[] out = new Object[names.size()];
        for (int i = 0; i < out.length; i++) {
            if (other.has(names.get(i))) {
                out[i] = other.get(row, names.get(i));
            }
        }
        return out;
    }

    /** Rows by their pid; look them up with key(rowid). */
    Map<Object, List<Object[]>> children() {
        Map<Object, List<Object[]>> children = new HashMap<>();
        for (Object[] row : rows) {
            children.computeIfAbsent(key(get(row, "pid")), k -> new ArrayList<>()).add(row);
        }
        return children;
    }

    /** Puts each row right after its parent (depth first), keeping the order among siblings. */
    void sortAsTree() {
        Set<Object> rowids = new HashSet<>();
        rows.forEach(row -> rowids.add(key(get(row, "rowid"))));
        Map<Object, List<Object[]>> children = children();
        List<Object[]> sorted = new ArrayList<>();
        for (Object[] row : rows) {
            if (!rowids.contains(key(get(row, "pid")))) {
                addSubtree(row, children, sorted);
            }
        }
        rows.clear();
        rows.addAll(sorted);
    }

    private void addSubtree(Object[] row, Map<Object, List<Object[]>> children, List<Object[]> sorted) {
        if (sorted.contains(row)) {
            return;
        }
        sorted.add(row);
        for (Object[] child : children.getOrDefault(key(get(row, "rowid")), List.of())) {
            addSubtree(child, children, sorted);
        }
    }

    DataSet toDataSet() {
        return new MemoryDataSet(new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), rows);
    }

    /** Numbers as long values, so ids compare whatever number type holds them. */
    static Object key(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    static BigDecimal decimal(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
