// Stand-in for the platform's drop-down property, with its default value from the entity's metadata file.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}
