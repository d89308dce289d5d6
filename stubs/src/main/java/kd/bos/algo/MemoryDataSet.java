// Stand-in for the host platform: a DataSet held in memory; expressions are evaluated by H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.host.AlgoSql;

/**
 * Rows plus their RowMeta. Every operation leaves the receiver as it is and returns a new set.
 * Field names are unique and found case-insensitively.
 */
public class MemoryDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final Map<String, Integer> positions = new HashMap<>();

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (positions.put(key(names[i]), i) != null) {
                throw new IllegalArgumentException("DataSet: field " + names[i] + " appears twice in "
                        + Arrays.toString(names));
            }
        }
        for (Object[] row : rows) {
            if (row.length != names.length) {
                throw new IllegalArgumentException("DataSet: a row has " + row.length + " values for "
                        + names.length + " fields");
            }
        }
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a new pass over the same held rows, so in this stub a set can be
        // iterated any number of times, unlike a platform DataSet, which one pass consumes.
        return rows.stream().map(row -> (Row) new MemoryRow(this, row)).iterator();
    }

    @Override
    public DataSet copy() {
        List<Object[]> copied = new ArrayList<>(rows.size());
        rows.forEach(row -> copied.add(row.clone()));
        return new MemoryDataSet(meta, copied);
    }

    @Override
    public DataSet select(String fields) {
        return AlgoSql.evaluate(meta, rows, fields);
    }

    @Override
    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    @Override
    public DataSet filter(String expression) {
        return pick(AlgoSql.positions(meta, rows, expression, null));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return pick(AlgoSql.positions(meta, rows, null, String.join(",", fields)));
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        if (expressions.length != aliases.length) {
            throw new IllegalArgumentException("DataSet.addFields: " + expressions.length + " expressions but "
                    + aliases.length + " aliases");
        }
        String[] items = new String[expressions.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = "(" + expressions[i] + ") AS " + quote(aliases[i].trim());
        }
        return beside(AlgoSql.evaluate(meta, rows, String.join(",", items)));
    }

    @Override
    public DataSet addNullField(String... fields) {
        DataType[] types = new DataType[fields.length];
        Arrays.fill(types, DataType.StringType);
        List<Object[]> nulls = new ArrayList<>();
        rows.forEach(row -> nulls.add(new Object[fields.length]));
        return beside(new MemoryDataSet(new RowMeta(fields, types), nulls));
    }

    @Override
    public DataSet updateField(String field, String expression) {
        return updateFields(new String[]{field}, new String[]{expression});
    }

    /** A field takes the type of its new values; a bare null keeps the field's type. */
    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        if (fields.length != expressions.length) {
            throw new IllegalArgumentException("DataSet.updateFields: " + fields.length + " fields but "
                    + expressions.length + " expressions");
        }
        String[] items = new String[fields.length];
        int[] targets = new int[fields.length];
        String[] names = meta.getFieldNames();
        for (int i = 0; i < items.length; i++) {
            targets[i] = position(fields[i]);
            items[i] = "(" + expressions[i] + ") AS " + quote(names[targets[i]]);
        }
        MemoryDataSet values = AlgoSql.evaluate(meta, rows, String.join(",", items));
        DataType[] types = meta.getDataTypes();
        for (int i = 0; i < targets.length; i++) {
            types[targets[i]] = values.meta.getDataTypes()[i];
        }
        List<Object[]> updated = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] row = rows.get(r).clone();
            for (int i = 0; i < targets.length; i++) {
                row[targets[i]] = values.rows.get(r)[i];
            }
            updated.add(row);
        }
        return new MemoryDataSet(new RowMeta(names, types), updated);
    }

    @Override
    public DataSet removeFields(String[] fields) {
        boolean[] removed = new boolean[meta.getFieldNames().length];
        for (String field : fields) {
            removed[position(field)] = true;
        }
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < removed.length; i++) {
            if (!removed[i]) {
                kept.add(i);
            }
        }
        return project(kept);
    }

    /** Rows equal in every field (numbers by value) are kept once, at their first place. */
    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(row.length);
            for (Object value : row) {
                key.add(keyValue(value));
            }
            unique.putIfAbsent(key, row.clone());
        }
        return new MemoryDataSet(meta, new ArrayList<>(unique.values()));
    }

    /**
     * All rows of both sets (duplicates kept), matched by position; names come from the receiver.
     * Numeric types widen (to decimal, or to long); otherwise the receiver's type wins, unless
     * its column holds only nulls.
     */
    @Override
    public DataSet union(DataSet other) {
        MemoryDataSet right = cast(other);
        DataType[] leftTypes = meta.getDataTypes();
        DataType[] rightTypes = right.meta.getDataTypes();
        if (leftTypes.length != rightTypes.length) {
            throw new IllegalArgumentException("DataSet.union: " + leftTypes.length + " fields against "
                    + rightTypes.length + ": " + Arrays.toString(meta.getFieldNames()) + " and "
                    + Arrays.toString(right.meta.getFieldNames()));
        }
        DataType[] types = new DataType[leftTypes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = unionType(leftTypes[i], rightTypes[i], allNull(i));
        }
        List<Object[]> all = new ArrayList<>(rows.size() + right.rows.size());
        for (List<Object[]> part : List.of(rows, right.rows)) {
            for (Object[] row : part) {
                Object[] converted = new Object[row.length];
                for (int i = 0; i < row.length; i++) {
                    converted[i] = convert(row[i], types[i]);
                }
                all.add(converted);
            }
        }
        return new MemoryDataSet(new RowMeta(meta.getFieldNames(), types), all);
    }

    @Override
    public DataSet map(MapFunction fn) {
        List<Object[]> mapped = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            mapped.add(fn.map(new MemoryRow(this, row)));
        }
        return new MemoryDataSet(fn.getResultRowMeta(), mapped);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemoryGroupby(this, fields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new MemoryJoin(this, cast(other));
    }

    List<Object[]> rows() {
        return rows;
    }

    int position(String field) {
        Integer position = positions.get(key(field));
        if (position == null) {
            throw new IllegalArgumentException("DataSet: no field " + field + " in "
                    + Arrays.toString(meta.getFieldNames()));
        }
        return position;
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    // Numbers compare by value (5, 5L and 5.00 are one key), dates by instant.
    static Object keyValue(Object value) {
        if (value instanceof Number) {
            BigDecimal decimal = new BigDecimal(value.toString()).stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant();
        }
        return value;
    }

    static MemoryDataSet cast(DataSet other) {
        if (!(other instanceof MemoryDataSet)) {
            throw new IllegalArgumentException("DataSet: not a set of this host: " + other);
        }
        return (MemoryDataSet) other;
    }

    private static String key(String field) {
        return field.trim().toLowerCase(Locale.ROOT);
    }

    private MemoryDataSet pick(List<Integer> positions) {
        List<Object[]> picked = new ArrayList<>(positions.size());
        positions.forEach(p -> picked.add(rows.get(p).clone()));
        return new MemoryDataSet(meta, picked);
    }

    private MemoryDataSet project(List<Integer> kept) {
        String[] names = meta.getFieldNames();
        DataType[] types = meta.getDataTypes();
        String[] keptNames = new String[kept.size()];
        DataType[] keptTypes = new DataType[kept.size()];
        for (int i = 0; i < keptNames.length; i++) {
            keptNames[i] = names[kept.get(i)];
            keptTypes[i] = types[kept.get(i)];
        }
        List<Object[]> projected = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[keptNames.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row[kept.get(i)];
            }
            projected.add(values);
        }
        return new MemoryDataSet(new RowMeta(keptNames, keptTypes), projected);
    }

    // The receiver's fields followed by the other's, row by row.
    private MemoryDataSet beside(MemoryDataSet added) {
        String[] names = concat(meta.getFieldNames(), added.meta.getFieldNames());
        DataType[] types = concat(meta.getDataTypes(), added.meta.getDataTypes());
        List<Object[]> joined = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            joined.add(concat(rows.get(r), added.rows.get(r)));
        }
        return new MemoryDataSet(new RowMeta(names, types), joined);
    }

    static <T> T[] concat(T[] first, T[] second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private boolean allNull(int column) {
        return rows.stream().allMatch(row -> row[column] == null);
    }

    private static boolean numeric(DataType type) {
        return type instanceof LongType || type instanceof IntegerType || type instanceof BigDecimalType;
    }

    private static DataType unionType(DataType left, DataType right, boolean leftAllNull) {
        if (left.equals(right)) {
            return left;
        }
        if (numeric(left) && numeric(right)) {
            boolean decimal = left instanceof BigDecimalType || right instanceof BigDecimalType;
            return DataType.forClass(decimal ? BigDecimal.class : Long.class);
        }
        return leftAllNull ? right : left;
    }

    private static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (type instanceof StringType) {
            return value.toString();
        } else if (type instanceof LongType && !(value instanceof Long)) {
            return new BigDecimal(value.toString()).longValueExact();
        } else if (type instanceof IntegerType && !(value instanceof Integer)) {
            return new BigDecimal(value.toString()).intValueExact();
        } else if (type instanceof BigDecimalType && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
