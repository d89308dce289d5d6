// Stand-in for the host platform: entry point for building DataSets.
package kd.bos.algo;

import java.util.ArrayList;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A builder of a set with that meta; nothing in this project adds rows, so it builds an empty set. */
    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return () -> new MemoryDataSet(rowMeta, new ArrayList<>());
    }
}
