// Stand-in for the platform's entity type helper: the fields of an entity that filters may name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The head fields of the entity, then the fields of its entries' rows as "entry.field"; each
     * captioned by its display name, else its full name.
     */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            } else {
                fields.add(field(property, property.getName()));
            }
        }
        for (EntryProp entry : entries) {
            for (IDataEntityProperty property : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                fields.add(field(property, entry.getName() + "." + property.getName()));
            }
        }
        return fields;
    }

    private static FilterField field(IDataEntityProperty property, String fullName) {
        LocaleString caption = property.getDisplayName();
        return new FilterField(caption == null ? new LocaleString(fullName) : caption, fullName);
    }
}
