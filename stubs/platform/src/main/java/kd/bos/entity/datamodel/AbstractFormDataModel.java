// Stand-in for the platform's base of form data models: the bill the form edits, its values by name; the screen's
// plug-ins hear its changes (a value set, rows added or deleted) unless it is being initialised. A sub-entry's rows
// are those inside the focused row of the entry that holds it; its fields are read and set by row and parent row.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    protected DynamicObject dataEntity;
    /** Between beginInit and endInit. */
    protected boolean init;
    /** The screen's plug-ins, which hear the model's changes. */
    private final List<IDataModelListener> listeners = new ArrayList<>();
    /** The focused row of each entry: its first row, an entry's last added row until another gets the focus. */
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The entry whose rows were last added or focused: a field no entry knows yet is taken to be one of its rows. */
    protected String focusedEntry;
    private boolean dataChanged;

    /** The screen host adds the form's plug-ins. */
    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores the flag and always returns the same bill with whatever entry rows it
     * holds, unlike the platform, where true also asks for the entry rows.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rowsOf(entryName);
    }

    /** A head field's value; for a field of an entry's rows, its value on the entry's focused row (as on a missing row without rows). */
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(entry));
    }

    /** A field of a row; a row the entry does not have holds nothing (a boolean field false, as the platform reads it). */
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry != null && (row < 0 || row >= getEntryRowCount(entry))) {
            return getProperty(name) instanceof kd.bos.entity.property.BooleanProp ? Boolean.FALSE : null;
        }
        return entryRow(name, row).get(name);
    }

    /** Sets a head field; a field of an entry's rows is set on the entry's focused row (nowhere without rows). */
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry == null) {
            change(dataEntity, name, value, -1);
        } else if (getEntryCurrentRowIndex(entry) >= 0) {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String name, Object value, int row) {
        change(entryRow(name, row), name, value, row);
    }

    /** A field of a sub-entry's row, inside the row of the entry that holds it; none where either row is missing. */
    public Object getValue(String name, int row, int parentRow) {
        DynamicObject target = subEntryRow(name, row, parentRow);
        return target == null ? null : target.get(name);
    }

    /** Sets a field of a sub-entry's row (the change tells both rows); nothing where either row is missing. */
    public void setValue(String name, Object value, int row, int parentRow) {
        DynamicObject target = subEntryRow(name, row, parentRow);
        if (target != null) {
            change(target, name, value, row, parentRow);
        }
    }

    /** The sub-entry row holding the field: the row of the sub-entry inside that row of the entry. */
    private DynamicObject subEntryRow(String name, int row, int parentRow) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            for (IDataEntityProperty sub : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                if (sub instanceof EntryProp
                    && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                    DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(property.getName());
                    if (parentRow < 0 || parentRow >= parents.size()) {
                        return null;
                    }
                    DynamicObjectCollection rows = parents.get(parentRow).getDynamicObjectCollection(sub.getName());
                    return row < 0 || row >= rows.size() ? null : rows.get(row);
                }
            }
        }
        return null;
    }

    /**
     * Sets the value; where it differs from the old one and the model is not being initialised, the listeners
     * hear beforePropertyChanged and propertyChanged (a change they make in turn is heard the same way).
     */
    private void change(DynamicObject target, String name, Object value, int row) {
        change(target, name, value, row, -1);
    }

    private void change(DynamicObject target, String name, Object value, int row, int parentRow) {
        Object newValue = typed(target, name, value);
        Object oldValue = target.get(name);
        if (init || dataEntity.isInitializing() || target.isInitializing() || same(oldValue, newValue)) {
            target.set(name, newValue);
            return;
        }
        IDataEntityProperty known = target.getDynamicObjectType().getProperty(name);
        if (known == null) {
            // The form knows all its fields: one that no data gave yet is learnt from the value before anyone hears it.
            target.getDynamicObjectType().register(name, newValue);
            known = target.getDynamicObjectType().getProperty(name);
        }
        ChangeData[] changes = {new ChangeData(row, parentRow, target, oldValue, newValue)};
        for (IDataModelListener listener : new ArrayList<>(listeners)) {
            listener.beforePropertyChanged(new PropertyChangedArgs(known, changes));
        }
        target.set(name, newValue);
        dataChanged = true;
        PropertyChangedArgs changed = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name), changes);
        for (IDataModelListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(changed);
        }
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    /** Sets a base-data field on an entry row to the object of that number. */
    public void setItemValueByNumber(String name, String number, int row) {
        DynamicObject target = entryRow(name, row);
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(name);
        DynamicObject found = null;
        if (property instanceof BasedataProp && number != null) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(((BasedataProp) property).getBaseEntityId(target),
                "id,number", new QFilter[] {new QFilter("number", "=", number)});
            found = objects.length == 0 ? null : objects[0];
        }
        setValue(name, found, row);
    }

    /** The name of the entry whose rows hold the field; null for a head field. */
    private String entryOf(String name) {
        if (dataEntity.getDynamicObjectType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        int rows = getEntryRowCount(entryName);
        int row = currentRows.getOrDefault(entryName, 0);
        return rows == 0 ? -1 : Math.min(Math.max(row, 0), rows - 1);
    }

    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
        focusedEntry = entryName;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public int getEntryRowCount(String entryName) {
        return rowsOf(entryName).size();
    }

    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = rowsOf(entryName);
        return insertRows(entryName, rows.size(), rowCount, null);
    }

    public int[] batchCreateNewEntryRow(String entryName, DynamicObject rowData, int rowCount) {
        int[] indexes = batchCreateNewEntryRow(entryName, rowCount);
        DynamicObjectCollection rows = rowsOf(entryName);
        for (int index : indexes) {
            DynamicObject row = rows.get(index);
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : rowData.getDataEntityType().getProperties()) {
                Object value = rowData.get(property.getName());
                if (value != null && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                    row.set(property.getName(), value);
                }
            }
        }
        return indexes;
    }

    /** Adds the table's rows at the end of the entry with their values, quietly set; their indexes. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        int[] indexes = batchCreateNewEntryRow(entryName, values.getCount());
        DynamicObjectCollection rows = rowsOf(entryName);
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.get(indexes[i]);
            for (String field : values.getFields()) {
                row.set(field, typed(row, field, values.getValue(field, i)));
            }
        }
        return indexes;
    }

    /** The host sets no context variables: none is ever set. */
    public Object getContextVariable(String name) {
        return null;
    }

    public DynamicObject getEntryRowEntity(String entryName, int row) {
        return rowsOf(entryName).get(row);
    }

    /** The property of that name on the bill's head or on an entry's rows; null where none has it. */
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(name);
        String entry = property == null ? entryOf(name) : null;
        return entry == null ? property
            : ((EntryProp) dataEntity.getDynamicObjectType().getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    /** Adds a row at the end of the entry (the listeners hear afterAddRow); its index, now the focused row. */
    public int createNewEntryRow(String entryName) {
        return batchCreateNewEntryRow(entryName, 1)[0];
    }

    /** Adds rows after the row (at the start for -1); their indexes. */
    public int[] appendEntryRow(String entryName, int row, int rowCount) {
        return insertRows(entryName, Math.min(row + 1, getEntryRowCount(entryName)), rowCount, null);
    }

    /** Adds after the row a copy of its values (not its id, seq or sub-entries); its index. */
    public int copyEntryRow(String entryName, int row) {
        return insertRows(entryName, row + 1, 1, rowsOf(entryName).get(row))[0];
    }

    private int[] insertRows(String entryName, int at, int rowCount, DynamicObject copied) {
        DynamicObjectCollection rows = rowsOf(entryName);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (String name : copied == null ? List.<String>of() : new ArrayList<>(copied.valueNames())) {
                if (!"id".equals(name) && !"seq".equals(name) && !(copied.get(name) instanceof DynamicObjectCollection)) {
                    row.set(name, copied.get(name));
                }
            }
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        for (int i = at; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        if (rowCount > 0) {
            currentRows.put(entryName, indexes[rowCount - 1]);
            focusedEntry = entryName;
            dataChanged = true;
            if (!init) {
                AfterAddRowEventArgs event = new AfterAddRowEventArgs(entry(entryName), added);
                for (IDataModelListener listener : new ArrayList<>(listeners)) {
                    listener.afterAddRow(event);
                }
            }
        }
        return indexes;
    }

    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    /** Deletes the rows; the listeners hear beforeDeleteRow (the rows still there) and afterDeleteRow. */
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = rowsOf(entryName);
        if (!init) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry(entryName), rowIndexes.clone());
            for (IDataModelListener listener : new ArrayList<>(listeners)) {
                listener.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        dataChanged = true;
        if (!init) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry(entryName), rowIndexes.clone());
            for (IDataModelListener listener : new ArrayList<>(listeners)) {
                listener.afterDeleteRow(after);
            }
        }
    }

    /** Removes every row of the entry, quietly. */
    public void deleteEntryData(String entryName) {
        rowsOf(entryName).clear();
        currentRows.remove(entryName);
    }

    private EntryProp entry(String entryName) {
        rowsOf(entryName);
        EntryProp parent = parentEntry(entryName);
        return (EntryProp) (parent == null ? dataEntity.getDynamicObjectType()
            : parent.getDynamicCollectionItemPropertyType()).getProperty(entryName);
    }

    /** The entry whose rows hold the sub-entry of that name; null for an entry of the bill's head. */
    private EntryProp parentEntry(String entryName) {
        if (dataEntity.getDynamicObjectType().getProperty(entryName) != null) {
            return null;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType()
                .getProperty(entryName) instanceof EntryProp) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    /**
     * The rows of an entry; for a sub-entry, its rows inside the focused row of the entry that holds it (none
     * without a row there).
     */
    protected DynamicObjectCollection rowsOf(String entryName) {
        EntryProp parent = parentEntry(entryName);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        int parentRow = getEntryCurrentRowIndex(parent.getName());
        return parentRow < 0 ? new DynamicObjectCollection(((EntryProp) parent.getDynamicCollectionItemPropertyType()
            .getProperty(entryName)).getDynamicCollectionItemPropertyType(), null)
            : getEntryEntity(parent.getName()).get(parentRow).getDynamicObjectCollection(entryName);
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    /**
     * A value as the field keeps it, by the field's type in the entity's metadata: a base-data
     * field takes the referenced object for an id (none for an empty id), a multi-select one its rows for ids, a decimal field a
     * BigDecimal, an int field an Integer (a cleared int or long field its default), a boolean field a Boolean, a text field a number's text; other values stay as given.
     */
    protected static Object typed(DynamicObject target, String name, Object value) {
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(name);
        if (property instanceof kd.bos.entity.property.MulBasedataProp && value != null
            && !(value instanceof DynamicObjectCollection)) {
            return ((kd.bos.entity.property.MulBasedataProp) property).rows(target, value);
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            boolean empty = "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
            return empty ? null : BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId(target));
        }
        Class<?> type = property == null ? null : property.getPropertyType();
        if (type == BigDecimal.class && value != null && !(value instanceof BigDecimal)) {
            return DynamicObject.toBigDecimal(value);
        }
        if (type == Integer.class && value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        // A whole-number field cleared takes its default (0), as the platform's number fields do.
        if ((type == Integer.class || type == Long.class) && value == null) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getDefaultValue();
        }
        if (type == Boolean.class && value instanceof String) {
            return "1".equals(value) || Boolean.parseBoolean((String) value);
        }
        if (type == String.class && value instanceof Number) {
            return String.valueOf(value);
        }
        return value;
    }

    /** The entry row that holds the field, in the entry whose rows know it. */
    protected abstract DynamicObject entryRow(String name, int row);
}
