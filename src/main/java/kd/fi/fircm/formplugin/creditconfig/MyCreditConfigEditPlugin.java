/*
 * Edits a credit configuration whose attention point is stored as rich text. After binding, the
 * stored attentionpoint field fills the editor, and on save the editor's text is copied back into
 * the field. A save needs at least one entry row, and every row needs both a level and a remark. A
 * configuration whose number is not yet in my_creditsetting is also refused when its creating
 * organization already has an enabled one. Each failed check shows a tip and cancels the
 * operation.
 */
package kd.fi.fircm.formplugin.creditconfig;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 我的信用配置编辑
 *
 */
public class MyCreditConfigEditPlugin extends AbstractFormPlugin {

    private static final String RICH_TEXT = "richtexteditorap";
    private static final String ATTENTION_POINT = "attentionpoint";
    private static final String MY_CREDIT_SETTING = "my_creditsetting";

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String EQUITY_LEVEL = "equitylevel";
    private static final String EQUITY_REMARK = "equityremark";

    @Override
    public void afterBindData(EventObject e) {
        String attentionPoint = (String) this.getModel().getValue(ATTENTION_POINT);
        // A null or empty stored value leaves the editor as it is.
        if (StringUtils.isEmpty(attentionPoint)) {
            return;
        }
        RichTextEditor richTextEditor = this.getControl(RICH_TEXT);
        richTextEditor.setText(attentionPoint);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        // 保存时校验
        if (StringUtils.equals(operationKey, "save")) {
            // The checks only mark args as cancelled and do not return from this method, so the
            // checks and field updates below still run in the same call.
            verifyEntryEntityIsNull(args);
            // 编号尚未保存过时，校验组织下是否已有可用配置
            String number = (String) this.getModel().getValue("number");
            QFilter numberFilter = new QFilter("number", "=", number);
            boolean numberExist = QueryServiceHelper.exists(MY_CREDIT_SETTING, new QFilter[]{numberFilter});
            if (!numberExist) {
                verifyOrgExistEnableSetting(args);
            }

            RichTextEditor richTextEditor = this.getControl(RICH_TEXT);
            String text = richTextEditor.getText();
            //设置单据注意事项
            this.getModel().setValue(ATTENTION_POINT, text);
            // Every save that reaches this point sets status to "C".
            this.getModel().setValue("status", "C");
        }

    }

    /**
     * 信用等级和权益说明字段非空校验
     */
    private void verifyEntryEntityIsNull(BeforeDoOperationEventArgs args) {
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // With no rows, one tip is shown and the operation is cancelled.
        if (rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写信用等级与权益说明。", "MyCreditConfigEditPlugin_1", "fi-fircm-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            // Stops at the first missing value, checking the level before the remark on each row.
            // The message uses i + 1, so index 2 is reported as row 3.
            for (int i = 0; i < rowCount; i++) {
                Object equityLevel = this.getModel().getValue(EQUITY_LEVEL, i);
                if (equityLevel == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写单据体第%s行的信用等级。", "MyCreditConfigEditPlugin_2", "fi-fircm-formplugin", new Object[0]), i + 1));
                    args.setCancel(true);
                    return;
                }
                Object equityRemark = this.getModel().getValue(EQUITY_REMARK, i);
                if (equityRemark == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写单据体第%s行的权益说明。", "MyCreditConfigEditPlugin_3", "fi-fircm-formplugin", new Object[0]), i + 1));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 校验组织下存在可用的设置
     */
    private void verifyOrgExistEnableSetting(BeforeDoOperationEventArgs args) {
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // The filter uses the organization's masterid, read as a string and parsed with
        // Long.valueOf. So createorg must be set and masterid must be numeric.
        String orgId = createOrg.getString("masterid");
        String orgName = createOrg.getString("name");
        //根据组织和状态查询
        QFilter orgFilter = new QFilter("createorg", "=", Long.valueOf(orgId));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(MY_CREDIT_SETTING, "number", new QFilter[]{orgFilter, enableFilter});
        // Any enabled record found for that organization cancels the save with a tip naming the
        // organization.
        if (dynamicObject != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已经创建可用状态的我的信用配置。", "MyCreditConfigEditPlugin_0", "fi-fircm-formplugin", new Object[0]), orgName));
            args.setCancel(true);
        }
    }

}
