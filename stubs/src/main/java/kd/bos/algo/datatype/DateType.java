// Stand-in for the host platform: date and time column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
