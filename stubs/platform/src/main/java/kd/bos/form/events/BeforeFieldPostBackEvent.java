// Stand-in for the platform's event before a value the user entered in a field reaches the data model; a plug-in may refuse it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    /** The source is the field's control; the row is -1 for a head field. */
    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
