// Stand-in for the host platform: builds a DataSet from rows of a RowMeta.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSet build();
}
