// Stand-in for the host platform: group-by builder returned by DataSet.groupBy.
package kd.bos.algo;

public interface GroupbyDataSet {

    // Adds the aggregate to the receiver and returns it (callers ignore the result in loops).
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
