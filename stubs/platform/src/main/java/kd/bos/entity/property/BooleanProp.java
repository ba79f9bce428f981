// Stand-in for the platform's check-box property (the entity's metadata file says "boolean[:default]", or learnt from a Boolean value).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    /** A check box is off unless its default says otherwise. */
    public BooleanProp(String name, Object defaultValue) {
        super(name, Boolean.class, defaultValue == null ? Boolean.FALSE : defaultValue);
    }
}
