// Stand-in for the platform's array helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    /** The two arrays' items in one array of the first's item type. */
    public static Object[] addAll(Object[] first, Object[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        Object[] all = (Object[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
