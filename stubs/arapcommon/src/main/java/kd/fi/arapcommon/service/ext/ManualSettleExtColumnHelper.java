// Stand-in for the AR/AP module's extension columns of the manual settlement list: the columns the list keeps free for bill fields a setting names.
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

public class ManualSettleExtColumnHelper {

    /** How many columns the manual settlement list keeps free for extension fields. */
    private static final int COLUMN_COUNT = 10;

    /** The keys of the free columns, "extcolumn1" to "extcolumn10", in the order the list shows them. */
    public static List<String> getAllExtColumns() {
        List<String> columns = new ArrayList<>(COLUMN_COUNT);
        for (int i = 1; i <= COLUMN_COUNT; i++) {
            columns.add("extcolumn" + i);
        }
        return columns;
    }
}
