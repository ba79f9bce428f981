// Stand-in for the platform's text utilities.
package kd.bos.util;

public class StringUtils {

    /** True for null and the empty text. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
