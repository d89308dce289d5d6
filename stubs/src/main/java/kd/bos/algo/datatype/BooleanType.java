// Stand-in for the host platform: boolean column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
}
