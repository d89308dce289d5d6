// Stand-in for the host platform: column data type of a DataSet.
package kd.bos.algo;

public abstract class DataType {

    // The subclass is named with its full name: the field below obscures the simple name.
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
}
