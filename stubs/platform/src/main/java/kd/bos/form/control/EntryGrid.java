// Stand-in for the platform's entry grid control: the rows the user selected, its column fields, and the plug-ins that hear
// its data binding, row clicks and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        // A row that the grid's entry no longer has (its rows deleted or loaded anew) is not selected.
        kd.bos.entity.datamodel.IDataModel model = getView() == null ? null : getView().getModel();
        if (model == null || model.getDataEntity() == null
            || !(model.getDataEntity().getDynamicObjectType().getProperty(getKey()) instanceof EntryProp)) {
            return selectRows.clone();
        }
        int count = model.getEntryRowCount(getKey());
        return java.util.Arrays.stream(selectRows).filter(row -> row < count).toArray();
    }

    /** The host's selection of rows, as the user picks them. */
    public void select(int... rows) {
        selectRows = rows.clone();
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks the row (after selecting rows): the listeners hear it. */
    public void rowClick(int row) {
        for (kd.bos.form.control.events.RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** A plug-in clicks a cell: the row gets the focus. */
    public void clickCell(String fieldKey, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    /** The entry the grid shows. */
    public String getEntryKey() {
        return getKey();
    }

    private final List<kd.bos.form.control.events.SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(kd.bos.form.control.events.SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** Selects the row, now focused: the listeners hear the selection change. */
    public void selectRows(int row) {
        selectRows = new int[] {row};
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        List<Integer> selected = List.of(row);
        for (kd.bos.form.control.events.SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(new kd.bos.form.control.events.SelectRowsEvent(this, selected));
        }
    }

    /** A plug-in's selection of rows; the focused row as the user's. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    /** The rows of the grid's entry. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> dataBindListeners() {
        return dataBindListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> hyperClickListeners() {
        return hyperClickListeners;
    }

    /** The field controls of the grid's columns: one per field its rows know. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> fields = new ArrayList<>();
        EntryProp entry = (EntryProp) getView().getModel().getDataEntityType().getProperty(getKey());
        for (IDataEntityProperty property : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            Object control = getView().getControl(property.getName());
            if (control instanceof FieldEdit) {
                fields.add((FieldEdit) control);
            }
        }
        return fields;
    }
}
