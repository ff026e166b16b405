/*
 * Opens the task_proptree form as a modal dialog. It passes the entity key, entity name, field
 * configuration and a fixed includeEntity value as custom parameters, and picks a close callback
 * to the calling plugin from the control key.
 */
package kd.fi.fircm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 元数据工具类
 */
public class MetadataUtil {

    /**
     * 获取单据规则
     * @param entityKey 实体标识
     * @param entityName 父节点的标识
     * @param key 当前控件的标识
     * @param iFormPlugin this
     * @param iFormView view
     */
    public static void getBillRule(String entityKey, String entityName, String key, IFormPlugin iFormPlugin,
        IFormView iFormView, String fieldconfiguration) {

        Map<String,Object> para = new HashMap<String,Object>();
        // 动态表单的标识
        para.put("formId", "task_proptree");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

        // 模态窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityKey", entityKey);
        showParameter.setCustomParam("entityName", entityName);
        showParameter.setCustomParam("includeEntity", "includeEntity");
        showParameter.setCustomParam("fieldconfiguration",fieldconfiguration);

        CloseCallBack closeCallBack = null;

        // key must not be null. "sourcefieldname" maps to action id sourcefieldnametree and
        // "fieldname" to propertyTree, giving the two keys distinct callbacks.
        if (key.equals("sourcefieldname")){
            closeCallBack = new CloseCallBack(iFormPlugin, "sourcefieldnametree");
        }else if(key.equals("fieldname")){
            closeCallBack = new CloseCallBack(iFormPlugin, "propertyTree");
        }


        // For any other key the callback is still null here, so the form is shown with no close
        // callback.
        showParameter.setCloseCallBack(closeCallBack);

        // 显示窗体
        iFormView.showForm(showParameter);

    }

}
