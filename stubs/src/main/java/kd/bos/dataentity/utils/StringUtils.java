// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
