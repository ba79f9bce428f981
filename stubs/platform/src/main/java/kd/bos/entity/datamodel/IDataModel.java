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

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    int getEntryRowCount(String entryName);

    /** Adds that many new rows at the end of the entry; their indexes. */
    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    /** Values set between beginInit and endInit are set quietly, as loaded data. */
    void beginInit();

    void endInit();
}
