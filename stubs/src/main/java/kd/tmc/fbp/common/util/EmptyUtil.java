// Replacement for the framework layer: emptiness tests for any value.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public final class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * Null, an empty string, collection, map or array, and a numeric zero are empty. A string is
     * not trimmed: " " is not empty. A DataSet is empty only when null: its rows are not read
     * (callers test for rows on a copy of the set).
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue() == 0d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
