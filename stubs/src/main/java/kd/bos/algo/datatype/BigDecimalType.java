// Stand-in for the host platform: decimal column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
