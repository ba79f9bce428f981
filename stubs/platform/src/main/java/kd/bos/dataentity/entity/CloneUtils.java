// Stand-in for the platform's cloner of data objects: a deep copy, with the ids cleared where asked.
package kd.bos.dataentity.entity;

import kd.bos.host.Store;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * Ignores onlyDbProperty and copies every held value, whereas the platform's cloner, when that
     * flag is true, keeps only the properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Store.copy(source, false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject object) {
        object.set("id", 0L);
        for (String name : object.valueNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
