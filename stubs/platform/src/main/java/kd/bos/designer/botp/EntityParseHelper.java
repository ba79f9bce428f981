// Stand-in for the platform's bill parser of the conversion designer: the field tree of a bill as its parameters ask
// (root the bill, head fields, each entry a node with its "entry.field" children) and a field's full caption.
package kd.bos.designer.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode root = new TreeNode(null, mainType.getName(), caption(mainType), true);
        if (parameter.isIncludePKField() && parameter.getTargetProperty() == null) {
            root.addChild(new TreeNode(root.getId(), "id", "id", false));
        }
        boolean headSelected = parameter.getSelectedEntity() == null || parameter.getSelectedEntity().contains(mainType.getName());
        for (IDataEntityProperty property : mainType.getProperties()) {
            if (property instanceof EntryProp) {
                if (parameter.getSelectedEntity() == null || parameter.getSelectedEntity().contains(property.getName())) {
                    root.addChild(entryNode(root, (EntryProp) property, parameter));
                }
            } else if (headSelected && matches(property, parameter)) {
                root.addChild(new TreeNode(root.getId(), property.getName(), caption(property), false));
            }
        }
        return root;
    }

    /** The captions of the key's path joined by "."; an entry field named without its entry gets its entry's caption first. */
    public static String buildPropFullCaption(MainEntityType mainType, String key) {
        String[] parts = key.split("\\.");
        DynamicObjectType type = mainType;
        StringBuilder caption = new StringBuilder();
        for (String part : parts) {
            IDataEntityProperty property = type.getProperty(part);
            if (property == null && type == mainType) {
                for (IDataEntityProperty entry : mainType.getProperties()) {
                    if (entry instanceof EntryProp && ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(part) != null) {
                        caption.append(caption(entry)).append('.');
                        type = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
                        property = type.getProperty(part);
                        break;
                    }
                }
            }
            if (caption.length() > 0 && caption.charAt(caption.length() - 1) != '.') {
                caption.append('.');
            }
            caption.append(property == null ? part : caption(property));
            if (property instanceof EntryProp) {
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            }
        }
        return caption.toString();
    }

    private static TreeNode entryNode(TreeNode root, EntryProp entry, BillTreeBuildParameter parameter) {
        TreeNode node = new TreeNode(root.getId(), entry.getName(), caption(entry), true);
        for (IDataEntityProperty property : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (!(property instanceof EntryProp) && matches(property, parameter)) {
                node.addChild(new TreeNode(node.getId(), entry.getName() + "." + property.getName(), caption(property), false));
            }
        }
        return node;
    }

    private static boolean matches(IDataEntityProperty property, BillTreeBuildParameter parameter) {
        if ("id".equals(property.getName()) || "seq".equals(property.getName())) {
            return false;
        }
        IDataEntityProperty target = parameter.getTargetProperty();
        return target == null || target.getPropertyType() == property.getPropertyType();
    }

    private static String caption(IMetadata metadata) {
        LocaleString name = metadata.getDisplayName();
        return name == null || name.toString() == null ? metadata.getName() : name.toString();
    }
}
