// Stand-in for the host platform: the tree of a tree list.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    private final TreeNode root;

    public TreeModel(TreeNode root) {
        this.root = root;
    }

    public TreeNode getRoot() {
        return root;
    }
}
