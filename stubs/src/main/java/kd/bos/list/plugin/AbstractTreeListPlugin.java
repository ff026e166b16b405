// Stand-in for the host platform: the base of tree list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.TreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeModel getTreeModel() {
        return ((IListView) getView()).getTreeModel();
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
