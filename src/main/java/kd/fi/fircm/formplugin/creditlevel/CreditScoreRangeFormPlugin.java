/*
 * Lets the user set a custom credit score range in a dialog. The opener passes the current bounds
 * as string custom parameters, which fill the minval and maxval fields together with a warning
 * text. On clicking btnok, the range is validated. Only a valid range is returned to the parent as
 * a map of strings, and only then does the dialog close.
 */
package kd.fi.fircm.formplugin.creditlevel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 自定义分数范围
 */
public class CreditScoreRangeFormPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
		// Registering btnok is what makes click receive its events.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		// 最小值
		int minVal = Integer.parseInt((String)showParam.getCustomParam("minval"));
		// 最大值
		int maxVal = Integer.parseInt((String)showParam.getCustomParam("maxval"));
		this.getModel().setValue("minval", minVal);
		this.getModel().setValue("maxval", maxVal);
		this.getModel().setValue("textareafield", ResManager.loadKDString("温馨提示：修改信用分数范围设置将影响信用档案，需要到信用档案进行初始化操作才能正常使用，请谨慎操作。","CreditScoreRangeFormPlugin_2","fi-fircm-formplugin",new Object[0]));
	}
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
		// 确定
		if("btnok".equals(c.getKey())) {
			// 校验自定义参数
	    	boolean result = validate();
	    	// When validation fails, the dialog stays open and shows the tip from validate.
	    	if(result) {
	    		Map<String, String> params = new HashMap<String, String>();
	    		// 最小值
	    		params.put("minval", String.valueOf(this.getModel().getValue("minval")));
	    		// 最大值
	    		params.put("maxval", String.valueOf(this.getModel().getValue("maxval")));
	    		this.getView().returnDataToParent(params);
	    		this.getView().close();
	    	}
		}
                
    }
    
    // 校验--》 1）最小值需小于最大值， 2）最大最小值需在[0，10000]范围内
    private boolean validate() {
    	int minVal = (int)this.getModel().getValue("minval");
    	int maxVal = (int)this.getModel().getValue("maxval");
    	
    	// Each bound must be within 0 to 10000 inclusive. For example, a maxval of 10001 or a
    	// minval of -1 fails here.
    	if(minVal < 0 || maxVal < 0 || minVal > 10000 || maxVal > 10000) {
			this.getView().showTipNotification(ResManager.loadKDString("自定义信用分数范围为0到10000，请重新设置。","CreditScoreRangeFormPlugin_0","fi-fircm-formplugin",new Object[0]));
			return false;
		}
		// Equal bounds are rejected as well. For example, 500 and 500 fail, while 500 and 501
		// pass.
		if(minVal >= maxVal) {
			this.getView().showTipNotification(ResManager.loadKDString("最小值应小于最大值。","CreditScoreRangeFormPlugin_1","fi-fircm-formplugin",new Object[0]));
			return false;
		}
		return true;
    }
}
