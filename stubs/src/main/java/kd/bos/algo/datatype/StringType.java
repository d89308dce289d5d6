// Stand-in for the host platform: string column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
}
