// Stand-in for the platform's dynamic type: learns the properties of the data set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        // The alias is always "t_" plus the name here, while the platform's type takes its table
        // name from the entity's metadata.
        return "t_" + name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    /** Learns a simple property from a value set under its name. */
    public void register(String name, Object value) {
        // Properties are learnt from the values set on objects of this type; the platform's types
        // come fixed from metadata and do not grow this way.
        IDataEntityProperty property = properties.get(name);
        if (property == null && value instanceof String) {
            addProperty(new kd.bos.entity.property.TextProp(name, null));
        } else if (property == null && value instanceof Boolean) {
            addProperty(new kd.bos.entity.property.BooleanProp(name, null));
        } else if (property == null) {
            addProperty(new DynamicProperty(name, value == null || value instanceof Long ? null : value.getClass(), null));
        } else if (property instanceof DynamicProperty && property.getPropertyType() == null && value != null
            && !(value instanceof Long)) {
            // A whole number (as scenarios and copies give decimal fields too) does not fix the field's type.
            ((DynamicProperty) property).setPropertyType(value.getClass());
        }
    }

    /** The row type of the entry of that name (or of a multi-select base-data field's rows), learnt on first use. */
    public DynamicObjectType registerEntry(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        if (property instanceof kd.bos.entity.property.MulBasedataProp) {
            return ((kd.bos.entity.property.MulBasedataProp) property).getItemType();
        }
        EntryProp entry = new EntryProp(name, new EntryType(name));
        if (property != null) {
            properties.remove(property);
        }
        addProperty(entry);
        return entry.getDynamicCollectionItemPropertyType();
    }

    public Object getDefaultValue(String name) {
        IDataEntityProperty property = properties.get(name);
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
