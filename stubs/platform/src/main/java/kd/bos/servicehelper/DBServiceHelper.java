// Stand-in for the platform's database service helper: hands out new long ids from the host store's id sequence.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    /** That many new, distinct ids for rows of the table. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
