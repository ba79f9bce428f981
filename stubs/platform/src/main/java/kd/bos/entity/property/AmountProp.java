// Stand-in for the platform's amount property (the entity's metadata file says "amount[:default]").
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name, Object defaultValue) {
        super(name, BigDecimal.class, defaultValue);
    }
}
