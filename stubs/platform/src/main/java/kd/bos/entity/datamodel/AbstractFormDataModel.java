// Stand-in for the platform's base of form data models: the bill the form edits, its values by name.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    protected DynamicObject dataEntity;
    /** Between beginInit and endInit. */
    protected boolean init;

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
        dataEntity.set(name, typed(dataEntity, name, value));
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject target = entryRow(name, row);
        target.set(name, typed(target, name, value));
    }

    public int getEntryRowCount(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName).size();
    }

    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryName);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryName);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    /**
     * A value as the field keeps it, by the field's type in the entity's metadata: a base-data
     * field takes the referenced object for an id (none for an empty id), a decimal field a
     * BigDecimal, a boolean field a Boolean; other values stay as given.
     */
    protected static Object typed(DynamicObject target, String name, Object value) {
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            boolean empty = "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
            return empty ? null : BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId(target));
        }
        Class<?> type = property == null ? null : property.getPropertyType();
        if (type == BigDecimal.class && value != null && !(value instanceof BigDecimal)) {
            return DynamicObject.toBigDecimal(value);
        }
        if (type == Boolean.class && value instanceof String) {
            return "1".equals(value) || Boolean.parseBoolean((String) value);
        }
        return value;
    }

    /** The entry row that holds the field, in the entry whose rows know it. */
    protected abstract DynamicObject entryRow(String name, int row);
}
