// Stand-in for the platform's bill data model: the bill a screen edits, its fields found on the head or an entry row.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;

public class BillModel extends AbstractFormDataModel {

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    protected DynamicObject entryRow(String name, int row) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return dataEntity.getDynamicObjectCollection(property.getName()).get(row);
            }
        }
        return dataEntity;
    }
}
