// Stand-in for the platform's resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text with its {0}-style placeholders filled. */
    public static String loadResFormat(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }
}
