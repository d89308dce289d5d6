// Stand-in for the host platform: row mapping passed to DataSet.map.
package kd.bos.algo;

public interface MapFunction {

    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
