// Stand-in for the host platform: entry point for building DataSets.
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) {
        throw new UnsupportedOperationException("Algo.create not yet");
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        throw new UnsupportedOperationException("Algo.createDataSetBuilder not yet");
    }
}
