/*
 * Gives rule forms shared after-action steps. One reports a save result or a status change and
 * then reloads the rule list, but only when that list is the form that opened this one. Another,
 * replaceAll, swaps an entity's whole content inside one new transaction and hands back the save
 * result for reporting.
 */
package kd.fi.fircm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 信用变更规则表单的公共处理：保存与启用、禁用后的提示，并刷新打开它的规则列表
 */
public abstract class CreditChangeRuleAbstractFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    protected void afterSaveOperation(OperationResult result, String listFormId, IFormView view) {
        // A failed save shows its message and leaves the list unrefreshed.
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "CreditChangeRuleAbstractFormPlugin_0", "fi-fircm-formplugin"));
        refreshList(listFormId, view);
    }

    /**
     * An opVal of "1" reports enabling; any other value, null included, reports disabling.
     */
    protected void afterUpdateStatus(String opVal, String listFormId, IFormView view) {
        view.showSuccessNotification("1".equals(opVal)
                ? ResManager.loadKDString("启用成功。", "CreditChangeRuleAbstractFormPlugin_1", "fi-fircm-formplugin")
                : ResManager.loadKDString("禁用成功。", "CreditChangeRuleAbstractFormPlugin_2", "fi-fircm-formplugin"));
        refreshList(listFormId, view);
    }

    /**
     * 删除实体的全部数据后保存新数据。二者在同一事务中，保存抛错或失败时回滚，原数据保留
     */
    protected OperationResult replaceAll(String entity, DynamicObject[] rows) {
        // requiresNew keeps the delete and the save apart from any outer transaction, so a
        // rollback here does not reach the caller's work.
        try (TXHandle txHandle = TX.requiresNew(entity)) {
            OperationResult opResult;
            try {
                DeleteServiceHelper.delete(entity, null);
                opResult = OperationServiceHelper.executeOperate("save", entity, rows, null);
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
            // A failed result that did not throw also rolls back, and it is still returned so the
            // caller can show its message.
            if (!opResult.isSuccess()) {
                txHandle.markRollback();
            }
            return opResult;
        }
    }

    /**
     * listFormId must not be null. Nothing reloads when there is no parent, when the parent is
     * another form, or when the parent has no IFormController.
     */
    private void refreshList(String listFormId, IFormView view) {
        IFormView parent = view.getParentView();
        if (parent != null && listFormId.equals(parent.getFormShowParameter().getFormId())) {
            IFormController formController = parent.getService(IFormController.class);
            if (formController != null) {
                formController.loadData();
            }
        }
    }
}
