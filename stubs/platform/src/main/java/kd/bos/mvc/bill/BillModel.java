// Stand-in for the platform's bill data model: the bill a screen edits, its fields found on the head or an entry row
// (a field its types do not know yet, set or read on a row, on a row of the entry last added to or focused).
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

    /** The screen host's refresh: the model now edits the bill as loaded again. */
    public void reload(DynamicObject bill) {
        this.dataEntity = bill;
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
        // A field the bill's types do not know yet, on a row: a row of the entry last added to or focused.
        if (focusedEntry != null && dataEntity.getDynamicObjectType().getProperty(name) == null
            && row >= 0 && row < rowsOf(focusedEntry).size()) {
            return rowsOf(focusedEntry).get(row);
        }
        return dataEntity;
    }
}
