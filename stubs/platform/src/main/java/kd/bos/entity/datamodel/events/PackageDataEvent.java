// Stand-in for the platform's event as a list shows a cell: the column (the source), the row and the value; a plug-in may give the text shown instead.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final Object value;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object value) {
        super(source);
        this.rowData = rowData;
        this.value = value;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getValue() {
        return value;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
