// Stand-in for the host platform: integer column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
}
