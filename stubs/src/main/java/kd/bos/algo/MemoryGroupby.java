// Stand-in for the host platform: group-by builder of a MemoryDataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.host.AlgoSql;

/** The result holds the group fields, then one field per aggregate, named after its source field. */
final class MemoryGroupby implements GroupbyDataSet {

    private final MemoryDataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    MemoryGroupby(MemoryDataSet source, String[] fields) {
        this.source = source;
        this.fields = fields == null ? null : Arrays.stream(fields).map(String::trim).toArray(String[]::new);
    }

    @Override
    public GroupbyDataSet sum(String field) {
        DataType type = source.getRowMeta().getDataTypes()[source.position(field)];
        // Sums of whole numbers stay whole numbers.
        boolean whole = type instanceof LongType || type instanceof IntegerType;
        aggregates.add(whole ? "CAST(SUM(" + name(field) + ") AS BIGINT) AS " + name(field)
                : "SUM(" + name(field) + ") AS " + name(field));
        return this;
    }

    @Override
    public GroupbyDataSet max(String field) {
        aggregates.add("MAX(" + name(field) + ") AS " + name(field));
        return this;
    }

    @Override
    public DataSet finish() {
        List<String> items = new ArrayList<>();
        if (fields != null) {
            items.addAll(Arrays.asList(fields));
        }
        items.addAll(aggregates);
        if (items.isEmpty()) {
            throw new IllegalStateException("GroupbyDataSet: no group field and no aggregate");
        }
        return AlgoSql.aggregate(source.getRowMeta(), source.rows(), fields, String.join(",", items));
    }

    private String name(String field) {
        return MemoryDataSet.quote(source.getRowMeta().getFieldNames()[source.position(field)]);
    }
}
