// Stand-in for the AR/AP module's text helpers: null or blank text counts as empty; lists of texts joined with commas.
package kd.fi.arapcommon.util;

import java.util.List;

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

    /** The texts joined with commas, e.g. "id,billno"; empty for none. */
    public static String listToString(List<String> texts) {
        return texts == null ? "" : String.join(",", texts);
    }
}
