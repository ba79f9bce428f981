// Stand-in for the platform's builder of an entity's property tree (what expression editors offer): the entity as the
// root, its fields as children, an entry's fields under the entry's node ("entry.field").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, Object option) {
        TreeNode root = new TreeNode(null, entityType.getName(), String.valueOf(entityType.getDisplayName() == null
            ? entityType.getName() : entityType.getDisplayName()), true);
        addFields(root, entityType, "");
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            String id = prefix + property.getName();
            if (property instanceof EntryProp) {
                TreeNode entry = new TreeNode(parent.getId(), id, property.getName(), true);
                addFields(entry, ((EntryProp) property).getDynamicCollectionItemPropertyType(), id + ".");
                parent.addChild(entry);
            } else {
                parent.addChild(new TreeNode(parent.getId(), id, property.getName(), false));
            }
        }
    }
}
