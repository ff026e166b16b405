/*
 * Guards the credit configuration list. Opening the list is subject to a group license check. New,
 * copy and enable are cancelled when the organization already has an enabled my_creditsetting
 * record. Enable is also cancelled when more than one row is selected. The organization comes from
 * the list's createorg.id filter, or from the current request when that filter is empty.
 */
package kd.fi.fircm.formplugin.creditconfig;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.task.util.FircmLicenseUtil;

/**
 * description: 我的信用配置列表
 *
 */
public class MyCreditConfigListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	    // The license utility receives the open event and may act on it before the list opens.
	    FircmLicenseUtil.checkGroupLicense(e);
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //新增和复制
        if (StringUtils.equals("new", operateKey) || StringUtils.equals("copy", operateKey)) {
            verifyOrgExistEnableSetting(args);
            return;
        }
        //启用
        if (StringUtils.equals("enable", operateKey)) {
            IListView list = (IListView) this.getView();
            ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
            // Selecting more than one row cancels before any query is run; one row or none goes on
            // to the organization check.
            if (listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能有一条可用的我的信用配置。", "MyCreditConfigListPlugin_2", "fi-fircm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            verifyOrgExistEnableSetting(args);
        }
    }

    /**
     * 校验主组织下存在可用的设置
     */
    private void verifyOrgExistEnableSetting(BeforeDoOperationEventArgs args) {
        // The organization is found as the credit level equity settings list finds it: the list's
        // organization filter, else the current request's organization.
        List<Object> ids = this.getControlFilters().getFilter("createorg.id");
        String orgId = RequestContext.get().getOrgId() + "";
        // Uses the first filter value when the filter is present and non-blank. For example, a
        // filter of [1001] gives "1001"; an empty filter keeps the request's organization id.
        if (!CollectionUtils.isEmpty(ids) && !StringUtils.isBlank(ids.get(0).toString())) {
            orgId = ids.get(0).toString();
        }
        this.getPageCache().put("createOrg", orgId);
        String createOrg = this.getPageCache().get("createOrg");
        //根据主组织和状态查询
        QFilter orgFilter = new QFilter("createorg", "=", Long.valueOf(createOrg));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        boolean orgExistEnableSetting = QueryServiceHelper.exists("my_creditsetting", new QFilter[]{orgFilter, enableFilter});
        // Any enabled record for that organization cancels the operation with a tip.
        if (orgExistEnableSetting) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织已存在可用的我的信用配置。", "MyCreditConfigListPlugin_1", "fi-fircm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }
}
