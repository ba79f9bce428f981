// Stand-in for the platform's base-data property: a reference to an object of another entity (the entity's metadata file says "ref:<entity>", or "ref:@field" where a field of the object names the entity).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    /** The entity the property refers to, e.g. "bd_currency"; "@field" where the object's field names it. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity the property refers to on this object: for "@field" the value of its field (e.g. "@asstacttype"). */
    public String getBaseEntityId(DynamicObject object) {
        return baseEntityId != null && baseEntityId.startsWith("@") ? object.getString(baseEntityId.substring(1))
            : baseEntityId;
    }
}
