// Stand-in of the platform: a node of a tree (fields, menus) as the client shows it.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A Jackson bean by its fields, so a JSON round trip keeps the whole tree.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getParentid() {
        return parentid;
    }

    /** Null when the node has no children. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** Adds the child last and makes this node its parent. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.parentid = id;
        children.add(child);
    }

    /** This node or a descendant at most depth levels down with that id, else null. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id.equals(this.id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode node = child.getTreeNode(id, depth - 1);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
