// Stand-in for the host platform: join builder returned by DataSet.leftJoin.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
