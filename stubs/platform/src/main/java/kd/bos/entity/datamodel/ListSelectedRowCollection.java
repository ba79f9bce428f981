// Stand-in for the platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    /** The rows' indexes in the list. */
    public int[] getRowKeys() {
        return stream().mapToInt(ListSelectedRow::getRowKey).toArray();
    }
}
