/*
 * Handles two list buttons on the rule list, acting only after their operation has succeeded.
 * Distribute opens a modal form carrying the selected rule ids. Query opens a list tab filtered to
 * those rules. Before opening either form, both paths read the selected primary keys as Long and
 * ask hasDisabledRule whether any selected rule has enable value "0", stopping with a tip if so.
 * The distribute dialog carries a close callback whose action id closedCallBack matches, so a
 * success notice appears when the dialog returns "assignok".
 */
package kd.fi.fircm.formplugin.subscorerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.task.util.FircmLicenseUtil;

/**
 * 规则列表
 *
 */
public class SubScoreRuleListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack, ItemClickListener{
    /**
     * Action id that links the distribute dialog's close callback to the check in closedCallBack.
     * The two uses must stay equal, and they are compared ignoring case.
     */
    private static final String KEY_DISTRIBUTE_OPENDIALOG="openDistributeDialog";
    /**分配*/
    private static final String TBLDEAL = "distribute";
    /**查询*/
    private static final String TBLSELECT = "disquery";

    public void preOpenForm(PreOpenFormEventArgs e) {
        FircmLicenseUtil.checkGroupLicense(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // A missing or failed operation result stops here, so neither form opens when the
        // distribute or query operation did not succeed.
        if(afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        // 处理打开分配界面
        switch(afterDoOperationEventArgs.getOperateKey()){
            // 分配
            case TBLDEAL:
                setShowForm();
                break;
            // 查询
            case TBLSELECT:
                setSelectForm();
                break;
            default:
                break;
        }
    }
    private void setShowForm() {
        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();

        // With nothing selected, the distribute dialog is not opened at all and no message is
        // shown.
        if (CollectionUtils.isEmpty(selectrow)) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectrow) {
            // The cast assumes the list's primary keys are Long; a key of another type throws
            // ClassCastException.
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        if (hasDisabledRule(ids)) {
            getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。",
                "SubScoreRuleListPlugin_0", "fi-fircm-formplugin", new Object[0]));
            return;
        }
        // 传入选中的数据主键ID
        getShowFormByIds(ids);
    }

    /**
     * Queries the enable field of fircm_subscorerule for the given ids and answers true on the
     * first row whose value is "0". For example, ids [1, 2] with enable values "1" and "0" give
     * true.
     */
    private boolean hasDisabledRule(List<Long> ids) {
        String selectField = "enable";
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection collection = QueryServiceHelper.query(getClass().getName() + ".hasDisabledRule()",
            "fircm_subscorerule", selectField, new QFilter[] {idFilter}, null);
        if (collection.size() == 0) {
            // When no rows come back, an error dialog is shown and the method then answers false.
            getView().showErrMessage(
                ResManager.loadKDString("查询出错。", "SubScoreRuleListPlugin_1", "fi-fircm-formplugin", new Object[0]),
                ResManager.loadKDString("查询出错，数据无法查询。", "SubScoreRuleListPlugin_2", "fi-fircm-formplugin", new Object[0]));
            return false;
        }
        for (DynamicObject obj : collection) {
            String isEnable = obj.getString(selectField);
            if ("0".equals(isEnable)) {
                return true;
            }
        }

        return false;
    }

    private void getShowFormByIds(List<Long> ids){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fircm_subscoredistribute");
        if(ids.size() > 0){
            showParameter.setCustomParam("subScoreRuleList", ids);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 回掉函数
        CloseCallBack closeCallBack = new CloseCallBack(this,KEY_DISTRIBUTE_OPENDIALOG);
        // The callback sends the dialog's close event back to this plugin's closedCallBack under
        // KEY_DISTRIBUTE_OPENDIALOG.
        showParameter.setCloseCallBack( closeCallBack );

        this.getView().showForm(showParameter);
    }

    /**
     * 查询按钮
     */

    private void setSelectForm() {
        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();

        // Unlike distribute, an empty selection is allowed here. The disabled check is skipped and
        // the query list opens with no filter.
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectrow) {
            ids.add((Long)listSelectedRow.getPrimaryKeyValue());
        }
        if (ids.size() > 0 && hasDisabledRule(ids)) {
            getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。",
                "SubScoreRuleListPlugin_3", "fi-fircm-formplugin", new Object[0]));
            return;
        }

        ListShowParameter para = new ListShowParameter();
        // 单据ID
        para.setBillFormId("fircm_subscoredisquery");
        //列表
        para.setFormId("bos_list");
        // MainNewTabPage 主控件，标签显示方式
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 选项卡类型 默认使用主控件，还可选择侧边控件
        para.getOpenStyle().setTargetKey("tabap");
        // Only a non-empty selection narrows the query list, to rows whose subscoreruleid is one
        // of the selected ids.
        if (!CollectionUtils.isEmpty(ids)) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("subscoreruleid", "in", ids));
            para.setListFilterParameter(filter);
        }
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Other action ids, and any return value other than "assignok", produce no notice. A
        // non-String return value would fail the cast.
        if (KEY_DISTRIBUTE_OPENDIALOG.equalsIgnoreCase(e.getActionId())){
            String retData=(String)e.getReturnData();
            if ("assignok".equalsIgnoreCase(retData)) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("关联单据成功！", "SubScoreRuleListPlugin_4", "fi-fircm-formplugin", new Object[0]),
                    3000);
            }
        }
    }
}
