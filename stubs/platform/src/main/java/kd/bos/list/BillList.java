// Stand-in for the platform's bill list control: the list's entity, its rows' ids, the rows the user selected and the row with the focus.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String entityId;
    private Object focusRowPkId;
    private java.util.List<Object> rowIds = new java.util.ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The list's bill entity. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The ids of the list's rows, in their order (the list host sets them as it loads the rows). */
    public void setRowIds(java.util.List<Object> rowIds) {
        this.rowIds = rowIds;
    }

    /** Selects the rows at these indexes (those the list still has). */
    public void selectRows(int[] rows) {
        selectedRows.clear();
        for (int row : rows) {
            if (row >= 0 && row < rowIds.size()) {
                ListSelectedRow selected = new ListSelectedRow(rowIds.get(row));
                selected.setRowKey(row);
                selectedRows.add(selected);
                focusRowPkId = rowIds.get(row);
            }
        }
    }
}
