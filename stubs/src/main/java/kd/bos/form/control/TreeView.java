// Stand-in of the platform: a tree control.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(TreeNodeClickListener.class, listener);
    }

    public void addNode(TreeNode node) {
        getClient().invokeControlMethod(key, "addNode", node);
    }

    /**
     * The client's click on a node.
     */
    public void nodeClick(String nodeId) {
        for (TreeNodeClickListener listener : getListeners(TreeNodeClickListener.class)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
