/*
 * Shows, on the txttasklevel label, the credit level and score of the user whose id arrives in the
 * form's "userid" custom parameter. Clicking that label opens the user's credit file as a modal,
 * read-only bill. Both paths read the parameter again from the show parameter instead of keeping
 * it in a field.
 */
package kd.fi.fircm.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.helper.CreditServiceHelper;

public class TaskCretditControlPlugin extends AbstractBillPlugIn implements ClickListener {
	
	private Log log = LogFactory.getLog(TaskCretditControlPlugin.class);
	
	@Override  
	public void initialize(){
		super.initialize();
		// Registers the label so click receives its events.
		this.addClickListeners("txttasklevel");
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		Map<String, Object> params = getCustomParams();
		// String.valueOf turns a missing parameter into the text "null", so that text is rejected
		// along with an empty string.
		String userid = String.valueOf(params.get("userid"));

		if(!StringUtils.isEmpty(userid) && !"null".equals(userid)){
			initCreditInfo(Long.parseLong(userid));
		}
		
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		
		if("txttasklevel".equals(key)) {
			Map<String, Object> params = getCustomParams();
			String userid = String.valueOf(params.get("userid"));
			IFormView view = this.getView();
			showCreditFilesForm(view, userid);
		}
		
	}
	
	
	private void initCreditInfo(long userId) {
		//查询用户的当前信息
		DynamicObject userArchive = CreditServiceHelper.queryCreditLevelByUserId(userId);
		if(userArchive != null) {
			String curLevName = userArchive.getString("creditlevel.name");
			// One decimal with HALF_DOWN: 85.25 becomes 85.2, while 85.26 becomes 85.3.
			BigDecimal curLevScoreBG = userArchive.getBigDecimal("creditvalue").setScale(1, BigDecimal.ROUND_HALF_DOWN);
			// Localized pattern with positional arguments: level name first, then score.
			String creditInfo = String.format(ResManager.loadKDString("%1$s %2$s分","TaskCretditControlPlugin_0","fi-fircm-formplugin"), curLevName, curLevScoreBG);
			Label creditLevel = getControl("txttasklevel");
			creditLevel.setText(creditInfo);
		}
	}
	
	private Map<String, Object> getCustomParams() {
		return this.getView().getFormShowParameter().getCustomParams();

    }
	
	private static void showCreditFilesForm(IFormView view, String userId){
		// Uses the same message as a missing file, so an absent id and an unknown user look alike
		// on screen.
		if(StringUtils.isEmpty(userId) || "null".equals(userId)) {
			view.showMessage(String.format(ResManager.loadKDString("未查询到编号 %s 的信用档案。","TaskCretditControlPlugin_1","fi-fircm-formplugin"), userId));
			return;
		}
		String id = getCreditFilesID(userId);
		
		if(StringUtils.isBlank(id)) {
			view.showMessage(String.format(ResManager.loadKDString("未查询到编号 %s 的信用档案。","TaskCretditControlPlugin_1","fi-fircm-formplugin"), userId));
			return;
		}
			
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("task_creditfiles");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("信用档案","TaskCretditControlPlugin_2","fi-fircm-formplugin"));
		// Opened in view status with rights granted on the parameter, so the file is shown but
		// cannot be edited.
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setPkId(id);
		
		parameter.setHasRight(true); 
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Tells the opened credit file form where it was opened from and which page opened it.
		map.put("fromwhere", "tasklist");
		map.put("pageid",view.getPageId());
		parameter.setCustomParams(map);
		
		view.showForm(parameter);
	}
	
	public static String getCreditFilesID(String userId) {
		
		QFilter filter = new QFilter("user", QCP.equals,userId);
		// Excludes credit files whose status is 'D'.
		QFilter statusFilter = new QFilter("status", QCP.not_equals, 'D');
		QFilter[] filters = new QFilter[] { filter,statusFilter };
		
		// queryOne yields one matching row and only its id is used; null is returned when no file
		// matches.
		DynamicObject creditFile = QueryServiceHelper.queryOne("task_creditfiles", "id,user.name,user.id", filters);

		return creditFile==null?null:creditFile.getString("id");
	}

}
