// Stand-in for the platform's bill data model: the bill a screen edits, its fields found on the head or an entry row.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.property.EntryProp;

public class BillModel extends AbstractFormDataModel implements IBillModel {

    private boolean fromImport;

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    public boolean isFromImport() {
        return fromImport;
    }

    /** Set by the host's import while it fills the bill. */
    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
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
