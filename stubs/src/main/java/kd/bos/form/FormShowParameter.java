// Stand-in for the host platform: what form to open and with which parameters.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Here createFormShowParameter reads only formId from the map, while the platform's rebuilds the
 * whole parameter.
 */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();

    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("formId"));
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
