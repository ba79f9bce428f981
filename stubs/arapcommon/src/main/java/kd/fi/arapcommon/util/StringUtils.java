// Stand-in for the AR/AP module's text helpers: null or blank text counts as empty.
package kd.fi.arapcommon.util;

public class StringUtils {

    /** True for null and for text that is empty after trimming. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The text without leading and trailing blanks; null stays null. */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
