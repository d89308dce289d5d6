// Replacement for the framework layer: string helpers.
package kd.tmc.fbp.common.util;

import java.util.Set;

public final class StringUtils {

    private StringUtils() {
    }

    /** Joins the values with "," in the set's iteration order; null gives "". */
    public static String setToString(Set<String> values) {
        return values == null ? "" : String.join(",", values);
    }
}
