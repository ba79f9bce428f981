// Stand-in for the platform's multi-select base-data property (the entity's metadata file says "mulref:<entity>"): its value is a collection of rows, each holding a referenced object under "fbasedataid" and its id under "fbasedataid_id".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MulBasedataProp extends BasedataProp {

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        setPropertyType(DynamicObjectCollection.class);
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    /** The type of the value's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value for ids or objects (one, an array or a collection): a row per referenced object that is stored. */
    public DynamicObjectCollection rows(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
            : value instanceof Iterable ? (Iterable<?>) value : java.util.List.of(value);
        for (Object item : items) {
            DynamicObject object = item instanceof DynamicObject ? (DynamicObject) item
                : BusinessDataServiceHelper.loadSingle(item instanceof Number ? ((Number) item).longValue() : item,
                    getBaseEntityId());
            if (object != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", object);
                row.set("fbasedataid_id", object.getPkValue());
            }
        }
        return rows;
    }
}
