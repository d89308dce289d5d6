// Stand-in for the host platform: an immutable table of rows; every operation returns a new set.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    RowMeta getRowMeta();

    boolean isEmpty();

    // An independent set: the receiver stays readable.
    DataSet copy();

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expression);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet updateField(String field, String expression);

    DataSet updateFields(String[] fields, String[] expressions);

    DataSet removeFields(String[] fields);

    DataSet distinct();

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet map(MapFunction fn);

    // fields may be null: one group over all rows.
    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet other);
}
