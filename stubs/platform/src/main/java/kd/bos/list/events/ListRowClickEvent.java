// Stand-in for the platform's click on a row of a list: the row's bill id; a plug-in may cancel what the click does.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private boolean cancel;

    public ListRowClickEvent(Object source, Object primaryKeyValue) {
        super(source);
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
