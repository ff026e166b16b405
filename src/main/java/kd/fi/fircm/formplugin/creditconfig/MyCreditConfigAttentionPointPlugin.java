/*
 * Shows the attention-point text that the opening form passes in the custom parameter
 * "attentionPoint" in the rich text editor before data binding. If the parameter is absent, null
 * is passed to setText.
 */
package kd.fi.fircm.formplugin.creditconfig;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 注意事项插件
 *
 */
public class MyCreditConfigAttentionPointPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String attentionPoint = (String) customParams.get("attentionPoint");
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        richTextEditor.setText(attentionPoint);
    }
}
