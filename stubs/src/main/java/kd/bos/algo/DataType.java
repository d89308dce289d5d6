// Stand-in for the host platform: column data type of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

// One instance per type (the fields below), so types compare by identity.
public abstract class DataType {

    // The subclass is named with its full name: the field below obscures the simple name.
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();

    private static final DataType LONG = new kd.bos.algo.datatype.LongType();
    private static final DataType INTEGER = new kd.bos.algo.datatype.IntegerType();
    private static final DataType DECIMAL = new kd.bos.algo.datatype.BigDecimalType();
    private static final DataType BOOLEAN = new kd.bos.algo.datatype.BooleanType();
    private static final DataType DATE = new kd.bos.algo.datatype.DateType();

    /** The column type for values of a Java type (boxed or primitive); Date covers its subclasses. */
    public static DataType forClass(Class<?> type) {
        if (type == String.class) {
            return StringType;
        } else if (type == Long.class || type == long.class) {
            return LONG;
        } else if (type == Integer.class || type == int.class) {
            return INTEGER;
        } else if (type == BigDecimal.class) {
            return DECIMAL;
        } else if (type == Boolean.class || type == boolean.class) {
            return BOOLEAN;
        } else if (type != null && Date.class.isAssignableFrom(type)) {
            return DATE;
        }
        throw new IllegalArgumentException("DataType.forClass: no column type for " + type);
    }
}
