/*
 * Edit form for credit-level rights settings that fills the creating organisation and control
 * strategy on a new record and blocks save or submit when a credit level repeats in the entry
 * rows. The organisation id is read from the parent view's page cache under the key
 * fircm_creditsetting, which the list plugin writes before it opens a new record.
 */
package kd.fi.fircm.formplugin.operationmonitor;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.fircm.enums.CtrlStrategyEnum;

/**
 * @Description 信用等级权益设置编辑插件
 */
public class CreditSettingBillPlugin extends AbstractBasePlugIn {
    private static final String NUMBER = "fircm_creditsetting";
    private static final String TYPE_SYSTEM = "";
    private static final String ENTRY_NUMBER = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Depends on the parent list having cached the organisation under this key during its
        // "new" operation; the cached string is set directly as the createorg value.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String orgId = parentPageCache.get(NUMBER);
        this.getModel().setValue("createorg", orgId);
        this.getModel().setValue("ctrlstrategy", CtrlStrategyEnum.GLOBAL_SHARED.getValue());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Save and submit both run the duplicate check; other operations are not checked.
        if (StringUtils.equals(operateKey, "save") || StringUtils.equals("submit", operateKey)) {
            this.validateEntryEntity(args);
        }
    }

    private void validateEntryEntity(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_NUMBER);
        int size = entry.size();
        // Compares the row count with the count of distinct credit level numbers: three rows where
        // two share a level give size 3 against count 2, so the operation is cancelled with a tip.
        long count = entry.stream().map(dy -> dy.getString("creditlevel.number")).distinct().count();
        if (size != count) {
            this.getView().showTipNotification(ResManager.loadKDString("权益设置中信用等级项不可重复。", "CreditSettingBillPlugin_0", ""));
            args.setCancel(true);
        }
    }
}
