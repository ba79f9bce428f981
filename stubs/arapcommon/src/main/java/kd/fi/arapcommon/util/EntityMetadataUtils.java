// Stand-in for the AR/AP module's entity metadata utilities: whether an object's entity has a property.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityMetadataUtils {

    /** Whether the object's type knows the property (as its data and metadata give it). */
    public static boolean isExistProperty(DynamicObject object, String property) {
        return object != null && object.containsProperty(property);
    }
}
