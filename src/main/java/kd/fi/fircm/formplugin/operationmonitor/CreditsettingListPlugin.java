/*
 * Chooses the organisation for a new rights-settings record before the list's "new" operation runs
 * and stores its id in this view's page cache under fircm_creditsetting, where the edit form reads
 * it from its parent view.
 */
package kd.fi.fircm.formplugin.operationmonitor;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description 信用等级权益设置列表插件
 */
public class CreditsettingListPlugin extends AbstractListPlugin {
    private static final String NUMBER = "fircm_creditsetting";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("new", operateKey)) {
            ControlFilters controlFilters = this.getControlFilters();
            // The first useorg.id value in the list's control filters wins when present and not
            // blank; otherwise the current request's organisation id is used, converted to a
            // string.
            List<Object> ids = controlFilters.getFilter("useorg.id");
            String useOrgId = RequestContext.get().getOrgId() + "";
            if (!CollectionUtils.isEmpty(ids) && !StringUtils.isBlank(ids.get(0).toString())) {
                useOrgId = ids.get(0).toString();
            }

            // Written on every "new" so the edit form opened next reads the organisation chosen at
            // that moment.
            this.getView().getPageCache().put(NUMBER, useOrgId);
        }

    }
}
