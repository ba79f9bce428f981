// Stand-in for the platform's base of form data models: the bill the form edits, its values by name.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {

    protected DynamicObject dataEntity;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public Object getValue(String name, int row) {
        return entryRow(name, row).get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public void setValue(String name, Object value, int row) {
        entryRow(name, row).set(name, value);
    }

    /** The entry row that holds the field, in the entry whose rows know it. */
    protected abstract DynamicObject entryRow(String name, int row);
}
