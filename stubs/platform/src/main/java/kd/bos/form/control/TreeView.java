// Stand-in for the platform's tree control: its nodes, the nodes the user checked and selected, the shown and focused
// node, and the plug-ins that hear node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean multi;
    private String shown;
    private String focused;

    public void deleteAllNodes() {
        nodes.clear();
        state.checked.clear();
        state.selected.clear();
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    private boolean rootVisible;
    private final List<String> expanded = new ArrayList<>();

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public void showNode(String nodeId) {
        shown = nodeId;
    }

    public String getShown() {
        return shown;
    }

    public void focusNode(TreeNode node) {
        focused = node.getId();
    }

    public String getFocused() {
        return focused;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** A click on the node: it becomes the selected node and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.selected.clear();
        state.selected.add(nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The host's check of nodes by the user (a single node where the tree is not multiple). */
    public void check(List<String> nodeIds) {
        state.checked.clear();
        state.checked.addAll(multi ? nodeIds : nodeIds.subList(0, Math.min(1, nodeIds.size())));
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The nodes checked and selected; each call gives new lists. */
    public static class TreeState {

        private final List<String> checked = new ArrayList<>();
        private final List<String> selected = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }
    }
}
