// Stand-in for the platform's string helpers, on commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isBlank(text);
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /** Whether the value is missing or its text blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    /** Whether the value is there and its text not blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String trim(String text) {
        return org.apache.commons.lang3.StringUtils.trim(text);
    }

    public static String substring(String text, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(text, start, end);
    }

    public static String substring(String text, int start) {
        return org.apache.commons.lang3.StringUtils.substring(text, start);
    }

    public static <T extends CharSequence> T defaultIfEmpty(T text, T defaultText) {
        return org.apache.commons.lang3.StringUtils.defaultIfEmpty(text, defaultText);
    }
}
