/*
 * Enables the new-group button only while the tree's root node is selected; any other node click
 * disables it. A group license check also runs before the form opens.
 */
package kd.fi.fircm.formplugin.subscorerule;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.fi.fircm.task.util.FircmLicenseUtil;

/**
 * 创建树的服务端插件类
 *
 */
public class SubScoreRuleGroupTreeListPlugin extends AbstractTreeListPlugin {

    public void preOpenForm(PreOpenFormEventArgs e) {
        FircmLicenseUtil.checkGroupLicense(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {

        super.treeNodeClick(e);

        String nodeId = e.getNodeId().toString();

        // 获取树根节点ID 不可新增分组
        TreeNode root = this.getTreeModel().getRoot();
        String rootId = root.getId();
        // The ids are compared ignoring case, so a root id "ABC" still matches a clicked node id
        // "abc" and enables btnnew.
        if(!rootId.equalsIgnoreCase(nodeId)){
            this.getView().setEnable(Boolean.FALSE, "btnnew");
        }else {
            this.getView().setEnable(Boolean.TRUE, "btnnew");
        }
    }
}
