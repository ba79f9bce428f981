// Stand-in for the platform's parameters of a bill field tree: the entity, which of its entities (head, entries) to list,
// the property the picked field must match in type, and whether the primary key is offered.
package kd.bos.designer.botp;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    private final MainEntityType mainType;
    private final Set<String> selectedEntity;
    private final IDataEntityProperty targetProperty;
    private boolean includePKField;

    /** The whole bill: head and every entry. */
    public BillTreeBuildParameter(MainEntityType mainType) {
        this(mainType, null, null);
    }

    /** Only the named entities (the bill's name for its head, an entry's name for its rows), only fields typed like the target. */
    public BillTreeBuildParameter(MainEntityType mainType, Set<String> selectedEntity, IDataEntityProperty targetProperty) {
        this.mainType = mainType;
        this.selectedEntity = selectedEntity;
        this.targetProperty = targetProperty;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    public IDataEntityProperty getTargetProperty() {
        return targetProperty;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
