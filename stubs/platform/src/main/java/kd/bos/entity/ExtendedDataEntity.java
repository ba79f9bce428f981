// Stand-in for the platform's data entity with its row index and bill number, as plug-ins receive it.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    /** Values the host attaches beside the bill's own, e.g. a converted bill's source rows ("ConvertSource"). */
    private final Map<String, Object> extendedValues = new HashMap<>();
    private final int rowIndex;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return extendedValues.containsKey(name) ? extendedValues.get(name) : dataEntity.get(name);
    }

    /** Attaches a value beside the bill's own, read back by getValue. */
    public void putExtendedValue(String name, Object value) {
        extendedValues.put(name, value);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
