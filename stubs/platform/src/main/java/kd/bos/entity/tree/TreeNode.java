// Stand-in for the platform's tree node: id, parent id, text and children; serialized to JSON by its bean properties.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean parent;
    private boolean isOpened;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public TreeNode(String parentid, String id, String text, boolean parent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.parent = parent;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isParent() {
        return parent;
    }

    public void setParent(boolean parent) {
        this.parent = parent;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    /** Adds to the list this node and its descendants down to the levels given whose text holds the text; the list. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int levels) {
        if (text != null && searchText != null && text.contains(searchText)) {
            found.add(this);
        }
        if (levels > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(found, searchText, levels - 1);
            }
        }
        return found;
    }
}
