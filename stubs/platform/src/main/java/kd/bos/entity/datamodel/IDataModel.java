// Stand-in for the platform's data model of a form: the bill it edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryName);

    /** A head field's value; for a field of an entry's rows, its value on the entry's focused row. */
    Object getValue(String name);

    Object getValue(String name, int row);

    /** Sets a head field, or a field of an entry's rows on the entry's focused row; the plug-ins hear propertyChanged. */
    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    /** A field of a sub-entry's row inside that row of its entry. */
    Object getValue(String name, int row, int parentRow);

    void setValue(String name, Object value, int row, int parentRow);

    int getEntryRowCount(String entryName);

    /** Adds that many new rows at the end of the entry; their indexes. */
    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    /** Adds a row at the end of the entry for each row of the table, filled with its values; their indexes. */
    int[] batchCreateNewEntryRow(String entryName, TableValueSetter values);

    /** Adds that many rows at the end of the entry, each filled with the given row's set values; their indexes. */
    int[] batchCreateNewEntryRow(String entryName, kd.bos.dataentity.entity.DynamicObject rowData, int rowCount);

    /** A variable the platform keeps on the model while it works (e.g. "isChangingMainOrg"); null where none is set. */
    Object getContextVariable(String name);

    /** The row of the entry at that index. */
    DynamicObject getEntryRowEntity(String entryName, int row);

    /** The property of that name on the bill's head or on an entry's rows; null where none has it. */
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    /** Adds a row at the end of the entry; its index. */
    int createNewEntryRow(String entryName);

    /** Adds rows after the row; their indexes. */
    int[] appendEntryRow(String entryName, int row, int rowCount);

    void deleteEntryRow(String entryName, int row);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryName);

    /** The entry's focused row; -1 where it has none. */
    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    /** Sets a base-data field on an entry row to the object of that number. */
    void setItemValueByNumber(String name, String number, int row);

    void setDataChanged(boolean dataChanged);

    /** Values set between beginInit and endInit are set quietly, as loaded data. */
    void beginInit();

    void endInit();
}
