// Stand-in for the host platform: left-join builder of a MemoryDataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.host.AlgoSql;

/**
 * Each left row meets every right row whose on-fields equal its own (numbers by value; a null
 * never matches), or one all-null right row. Left select items see the left fields first, right
 * items the right fields first; select(String[]) items see the left fields first.
 */
final class MemoryJoin implements JoinDataSet {

    private final MemoryDataSet left;
    private final MemoryDataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    MemoryJoin(MemoryDataSet left, MemoryDataSet right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = leftFields;
        rightItems = rightFields;
        return this;
    }

    @Override
    public JoinDataSet select(String[] fields) {
        leftItems = fields;
        rightItems = new String[0];
        return this;
    }

    @Override
    public DataSet finish() {
        if (keys.isEmpty() || leftItems == null) {
            throw new IllegalStateException("JoinDataSet: on(...) and select(...) are needed before finish()");
        }
        List<Object[][]> pairs = pairs();
        MemoryDataSet fromLeft = project(left, right, pairs, 0, leftItems);
        if (rightItems.length == 0) {
            return fromLeft;
        }
        MemoryDataSet fromRight = project(right, left, pairs, 1, rightItems);
        String[] names = MemoryDataSet.concat(fromLeft.getRowMeta().getFieldNames(),
                fromRight.getRowMeta().getFieldNames());
        DataType[] types = MemoryDataSet.concat(fromLeft.getRowMeta().getDataTypes(),
                fromRight.getRowMeta().getDataTypes());
        List<Object[]> rows = new ArrayList<>(pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            rows.add(MemoryDataSet.concat(fromLeft.rows().get(i), fromRight.rows().get(i)));
        }
        return new MemoryDataSet(new RowMeta(names, types), rows);
    }

    // {left row, right row or null} in left order, matches in right order.
    private List<Object[][]> pairs() {
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rows()) {
            List<Object> key = key(right, row, 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] row : left.rows()) {
            List<Object> key = key(left, row, 0);
            List<Object[]> matches = key == null ? null : index.get(key);
            if (matches == null) {
                pairs.add(new Object[][]{row, null});
            } else {
                matches.forEach(match -> pairs.add(new Object[][]{row, match}));
            }
        }
        return pairs;
    }

    private List<Object> key(MemoryDataSet set, Object[] row, int side) {
        List<Object> key = new ArrayList<>(keys.size());
        for (String[] fields : keys) {
            Object value = row[set.position(fields[side])];
            if (value == null) {
                return null;
            }
            key.add(MemoryDataSet.keyValue(value));
        }
        return key;
    }

    // Evaluates items over the joined rows seen from one side: its fields, then the other side's
    // fields whose names it does not have.
    private static MemoryDataSet project(MemoryDataSet own, MemoryDataSet other, List<Object[][]> pairs, int side,
            String[] items) {
        String[] ownNames = own.getRowMeta().getFieldNames();
        String[] otherNames = other.getRowMeta().getFieldNames();
        Set<String> taken = new HashSet<>();
        Arrays.stream(ownNames).forEach(name -> taken.add(name.toLowerCase(Locale.ROOT)));
        List<Integer> extra = new ArrayList<>();
        for (int i = 0; i < otherNames.length; i++) {
            if (!taken.contains(otherNames[i].toLowerCase(Locale.ROOT))) {
                extra.add(i);
            }
        }
        String[] names = Arrays.copyOf(ownNames, ownNames.length + extra.size());
        DataType[] types = Arrays.copyOf(own.getRowMeta().getDataTypes(), names.length);
        for (int i = 0; i < extra.size(); i++) {
            names[ownNames.length + i] = otherNames[extra.get(i)];
            types[ownNames.length + i] = other.getRowMeta().getDataTypes()[extra.get(i)];
        }
        List<Object[]> rows = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] ownRow = pair[side];
            Object[] otherRow = pair[1 - side];
            Object[] row = new Object[names.length];
            if (ownRow != null) {
                System.arraycopy(ownRow, 0, row, 0, ownNames.length);
            }
            for (int i = 0; i < extra.size() && otherRow != null; i++) {
                row[ownNames.length + i] = otherRow[extra.get(i)];
            }
            rows.add(row);
        }
        return AlgoSql.evaluate(new RowMeta(names, types), rows, String.join(",", items));
    }
}
