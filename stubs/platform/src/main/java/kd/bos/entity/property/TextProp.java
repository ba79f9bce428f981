// Stand-in for the platform's text property (the entity's metadata file says "text[:default]", or learnt from a text value).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
