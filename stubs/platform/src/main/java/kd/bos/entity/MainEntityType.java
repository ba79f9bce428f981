// Stand-in for the platform's main entity type of a bill or base data.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the bill and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }

    /** The field of the bill's main org: "org" where the bill has one, else none (""). */
    public String getMainOrg() {
        return getProperty("org") != null ? "org" : "";
    }

    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        return property != null ? property : getAllFields().get(name);
    }
}
