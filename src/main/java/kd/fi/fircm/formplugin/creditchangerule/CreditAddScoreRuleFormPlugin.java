/*
 * Backs a form where credit add-score rules are edited as entry rows, plus one per-document
 * add-score value for the header. Each row pairs a count of error-free months and a minimum
 * approved-document count with either a fixed bonus or a level range. initFormData loads the
 * non-deleted limit and rules after binding. The addscorestr button opens a modal dialog, and
 * closedCallBack writes its result back to the current row. Saving runs checkData and then
 * saveData, and cancels if either fails; enable and disable update rule status afterwards.
 */
package kd.fi.fircm.formplugin.creditchangerule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.common.credit.CreditUpdateStatusUtil;
import kd.fi.fircm.formplugin.CreditChangeRuleAbstractFormPlugin;

/**
 * 信用服务，新增分数设置
 */
public class CreditAddScoreRuleFormPlugin extends CreditChangeRuleAbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicking the button on the addscorestr text field reaches click(), which opens the score
		// setting dialog.
		TextEdit tx = getControl("addscorestr");
		tx.addButtonClickListener(this);
		
		// Registering the toolbar routes its items to itemClick, where only refresh is handled.
		Toolbar tb = getControl("toolbarap");
		tb.addItemClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initFormData();
		// Values written by initFormData would otherwise mark the form as modified, so clearing
		// the flag makes a freshly loaded form count as unchanged.
		getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		String key = ((Control) e.getSource()).getKey();
		if ("addscorestr".equals(key)) {
			showCreditSettingForm();
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		if ("refresh".equals(itemKey)) {
			// Redraws the whole page from the current model.
			getView().updateView();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		// A null return leaves the row untouched.
		if (returnData == null) {
			return;
		}
		if ("setscorechange".equals(e.getActionId())) {
			IDataModel model = getModel();
			// The dialog's values are written to whichever entry row is current when it closes.
			int rowIndex = model.getEntryCurrentRowIndex("entryentity");
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			model.setValue("addscore", dataMap.get("addscore"),
					rowIndex);
			model.setValue("levelstart", dataMap.get("levelstart"),
					rowIndex);
			model.setValue("levelend", dataMap.get("levelend"),
					rowIndex);
			// The row keeps the negation of the returned flag, and the label is built from that
			// same negated value. buildAddScoreStr therefore sees the flag as stored: a returned
			// true stores false and yields the fixed "add N points" label.
			boolean flag = (Boolean) dataMap.get("flag");
			String addScoreStr = buildAddScoreStr(!flag, dataMap.get("addscore"),
							(DynamicObject) dataMap.get("levelstart"),
							(DynamicObject) dataMap.get("levelend"));
			model.setValue("addscorestr", addScoreStr, rowIndex);
			model.setValue("flag", !flag, rowIndex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		String propName = e.getProperty().getName();
		IDataModel model = getModel();

		// Only the first entry of the change set is read, so its row index and old value stand for
		// this change.
		ChangeData changeData = e.getChangeSet()[0];

		// Either key field triggers the same check because rows are compared on the pair of both
		// values.
		if ( "correctmonth".equals(propName) || "approvenum".equals(propName) ) {
			int curIndex = changeData.getRowIndex();
			int months = (int) model.getValue("correctmonth", curIndex);
			int approveNum = (int) model.getValue("approvenum", curIndex);
			
			// A zero in either field counts as not yet filled in, so no duplicate check runs until
			// both are set; checkData rejects zeros at save.
			if (months == 0 || approveNum == 0) {
				return;
			}
			
			DynamicObjectCollection dynObjs = model.getEntryEntity("entryentity");
			
			// Example: if row 3 is edited to 6 months and 10 documents while row 1 already holds 6
			// and 10, row 3's changed field is reset. The tip names row 1, since i + 1 turns the
			// zero-based index into a row number.
			for (int i = 0; i < dynObjs.size(); i++) {
				DynamicObject dynObj = dynObjs.get(i);
				if (i == curIndex) {
					continue;
				}
				if (months == dynObj.getInt("correctmonth")
						&& approveNum == dynObj.getInt("approvenum")) {
					// The old value is restored between beginInit and endInit so the reset is not
					// handled as another property change, and updateView then pushes the restored
					// cell to the page.
					model.beginInit();
					model.setValue(propName, changeData.getOldValue(), curIndex);
					model.endInit();
					getView().updateView(propName, curIndex);
					String info = String.format(ResManager.loadKDString("第%s行已存在相同的连续无差错月数、周期内最少审核通过单数。",
							"CreditAddScoreRuleFormPlugin_7", "fi-fircm-formplugin", new Object[0]), i + 1);
					getView().showTipNotification(info, 5000);
				}
			}
		} else if ("addscoreper".equals(propName)) {
			getModel().setDataChanged(true);
		} else if ("addscorestr".equals(propName) 
				&& StringUtils.isEmpty((String) changeData.getNewValue())) {
			model.setValue("addscore", null);
			model.setValue("levelstart", null);
			model.setValue("levelend", null);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Save arrives as a Donothing operation, so this plugin does the validation and
		// persistence itself.
		if (source instanceof Donothing) {
			String key = ((Donothing) source).getOperateKey();
			if ("donothing_save".equals(key)) {
				boolean checkResult = checkData();
				// result starts false, so a failed check cancels the operation without attempting
				// the save.
				boolean result = false;
				if (checkResult) {
					result = saveData();
				}

				if (!result) {
					args.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Status codes are strings, "0" for disable and "1" for enable, applied only after the
		// operation has run.
		if ("donothing_disable".equals(key)) {
			updateStatus("0");
		} else if ("donothing_enable".equals(key)) {
			updateStatus("1");
		}
	}
	
	/**
	 * Rebuilds the entry from storage, deleting existing rows first so a reload never duplicates
	 * them.
	 */
	private void initFormData() {
		IDataModel model = getModel();
		model.deleteEntryData("entryentity");

		// Records whose status is 'D' are excluded from both the score limit query and the rule
		// query.
		QFilter statusFilter = new QFilter("status", "!=", 'D');
		DynamicObject scoreLimit = BusinessDataServiceHelper.loadSingle("task_creditscorelimit",
				"id,addscoreper", new QFilter[] { statusFilter });
		// When no score limit record exists, the per-document score keeps its default.
		if (scoreLimit != null) {
			model.setValue("addscoreper", scoreLimit.get("addscoreper"));
			getView().updateView("addscoreper");
		}

		// Rules come sorted by month count, then by approved count ascending, which fixes the row
		// order shown.
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("task_credit_commonrule",
				"id,correctmonth,approvenum,remark,enable,addscore,levelstart,levelend,flag", new QFilter[] { statusFilter },
				"correctmonth,approvenum asc");
		if (dynObjs == null || dynObjs.length == 0) {
			return;
		}
		
		// Creating all rows in one call makes row i line up with dynObjs[i] in the loop below.
		model.batchCreateNewEntryRow("entryentity", dynObjs.length);
		for (int i = 0; i < dynObjs.length; i++) {
			DynamicObject dynObj = dynObjs[i];
			model.setValue("id", dynObj.get("id"), i);
			model.setValue("correctmonth", dynObj.get("correctmonth"), i);
			model.setValue("approvenum", dynObj.get("approvenum"), i);
			model.setValue("remark", dynObj.get("remark"), i);
			model.setValue("enable", dynObj.get("enable"), i);
			
			model.setValue("addscore", dynObj.get("addscore"), i);
			// The stored flag is passed unchanged here, because closedCallBack already negated it
			// before storing.
			String addScoreStr = buildAddScoreStr(dynObj.getBoolean("flag"), dynObj.get("addscore"),
						dynObj.getDynamicObject("levelstart"),
						dynObj.getDynamicObject("levelend"));
			model.setValue("addscorestr", addScoreStr, i);
			model.setValue("levelstart", dynObj.get("levelstart"), i);
			model.setValue("levelend", dynObj.get("levelend"), i);
			model.setValue("flag", dynObj.get("flag"), i);
		}

		getView().updateView("entryentity");
	}
	
	/**
	 * With flag false, addScore must be a non-null BigDecimal. Trailing zeros are stripped and
	 * plain notation is kept, so 5.00 becomes "5" and 10 becomes "10" rather than "1E+1". With
	 * flag true, the label uses both level names; if either level is null the result is null.
	 */
	private String buildAddScoreStr(boolean flag, Object addScore, DynamicObject levelStart, DynamicObject levelEnd) {
		String addScoreStr = null;
		if (!flag) {
			addScoreStr = String.format(ResManager.loadKDString("加 %s 分", "CreditAddScoreRuleFormPlugin_0",
					"fi-fircm-formplugin", new Object[0]), ((BigDecimal) addScore).stripTrailingZeros().toPlainString());
		} else if (levelStart != null && levelEnd != null) {
			addScoreStr = String.format(
					ResManager.loadKDString("%1$s 加分至 %2$s", "CreditAddScoreRuleFormPlugin_1", "fi-fircm-formplugin",
							new Object[0]),
					levelStart.getString("name"), levelEnd.getString("name"));
		} 
		
		return addScoreStr;
	}

	/**
	 * Opens the setting dialog modally with the score, flag and levels read from the model. Levels
	 * are passed as primary keys and left out when unset. The "setscorechange" callback id is what
	 * closedCallBack matches on.
	 */
	private void showCreditSettingForm() {
		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("task_creditscoresetting");
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = getModel();
		
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("frompage", "add");
		paramMap.put("addscore", model.getValue("addscore"));
		
		DynamicObject levelStart = (DynamicObject) model.getValue("levelstart");
		if (levelStart != null) {
			paramMap.put("levelstart", levelStart.getPkValue());
		}
		DynamicObject levelEnd = (DynamicObject) model.getValue("levelend");
		if (levelEnd != null) {
			paramMap.put("levelend", levelEnd.getPkValue());
		}
		paramMap.put("flag", model.getValue("flag"));
		showParam.setCustomParams(paramMap);
		
		CloseCallBack callBack = new CloseCallBack(this, "setscorechange");
		showParam.setCloseCallBack(callBack);
		getView().showForm(showParam);
	}

	/**
	 * Shows a tip and returns false at the first failing stage. The per-document score must lie in
	 * [0, max] inclusive, with max taken from the credit score range; with max 100, 100 passes and
	 * 100.5 fails.
	 */
	private boolean checkData() {

		IDataModel model = getModel();
		
		CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
		Map<String, Integer> scoreRange = service.getCreditScoreRange();
		int max = scoreRange.get("max");
		
		BigDecimal addScorePer = (BigDecimal) model.getValue("addscoreper");
		if (addScorePer.compareTo(BigDecimal.ZERO) < 0 || addScorePer.compareTo(BigDecimal.valueOf(max)) > 0) {
			String info = String.format(ResManager.loadKDString("每单新增分数的范围为[0, %s]。",
					"CreditAddScoreRuleFormPlugin_3", "fi-fircm-formplugin", new Object[0]), max);
			getView().showTipNotification(info);
			return false;
		}

		DynamicObjectCollection dynObjs = model.getEntryEntity("entryentity");
		// Row problems from every row are gathered into one message, so all empty fields are
		// reported at once.
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < dynObjs.size(); i++) {
			DynamicObject dynObj = dynObjs.get(i);
			int months = (int) dynObj.get("correctmonth");
			// Zero is treated as empty for both counts.
			if (months == 0) {
				String tempStr = String.format(
						ResManager.loadKDString("第%s行连续无差错月数的值不允许为空。",
								"CreditAddScoreRuleFormPlugin_4", "fi-fircm-formplugin", new Object[0]),
						i + 1);
				info.append(tempStr);
			}
			int approveNum = (int) dynObj.get("approvenum");
			if (approveNum == 0) {
				String tempStr = String.format(
						ResManager.loadKDString("第%s行周期内最少审核通过单数的值不允许为空。",
								"CreditAddScoreRuleFormPlugin_5", "fi-fircm-formplugin", new Object[0]),
						i + 1);
				info.append(tempStr);
			}
			String addScoreStr = (String) dynObj.get("addscorestr");
			if (StringUtils.isEmpty(addScoreStr)) {
				String tempStr = String.format(
						ResManager.loadKDString("第%s行加分不允许为空。",
								"CreditAddScoreRuleFormPlugin_6", "fi-fircm-formplugin", new Object[0]),
						i + 1);
				info.append(tempStr);
			}
		}
		
		if (info.length() > 0) {
			getView().showTipNotification(info.toString());
			return false;
		}

		return true;
	}

	/**
	 * Stores the per-document score, then all rows, and returns the success of the rule
	 * replacement, which decides whether the save is cancelled.
	 */
	private boolean saveData() {
		BigDecimal addScorePer = (BigDecimal) getModel().getValue("addscoreper");
		QFilter statusFilter = new QFilter("status", "!=", 'D');
		String userId = RequestContext.get().getUserId();
		String selectProp = "id,createorg,addscoreper,enable,creator,modifier,modifytime";
		DynamicObject scoreLimit = BusinessDataServiceHelper.loadSingle("task_creditscorelimit",
				selectProp, new QFilter[] { statusFilter });

		Date date = new Date();
		// Without an existing non-deleted record a new one is created, and only then are creator
		// and create time set; modifier and modify time are set in both cases.
		if (scoreLimit == null) {
			scoreLimit = BusinessDataServiceHelper.newDynamicObject("task_creditscorelimit");
			scoreLimit.set("creator", Long.valueOf(userId));
			scoreLimit.set("createtime", date);
		}
		scoreLimit.set("addscoreper", addScorePer);
		scoreLimit.set("enable", '1');
		scoreLimit.set("modifier", Long.valueOf(userId));
		scoreLimit.set("modifytime", date);
		
		SaveServiceHelper.save(new DynamicObject[] { scoreLimit });
		
		DynamicObjectCollection dynObjs = getModel().getEntryEntity("entryentity");
		List<DynamicObject> commRules = new ArrayList<>(8);
		for (DynamicObject dynObj : dynObjs) {
			// A fresh object is built for each row rather than editing loaded records.
			DynamicObject commRule = BusinessDataServiceHelper.newDynamicObject("task_credit_commonrule");
			Long id = dynObj.getLong("id");
			// Rows carrying a positive id keep it, so they map to their existing rule; the other
			// rows are saved without an id.
			if (id > 0) {
				commRule.set("id", id);
			}
			commRule.set("createtime", date);
			commRule.set("modifytime", date);
			commRule.set("creator_id", Long.valueOf(userId));
			commRule.set("modifier_id", Long.valueOf(userId));
			commRule.set("status", "C");
			
			commRule.set("enable", dynObj.get("enable"));
			commRule.set("correctmonth", dynObj.get("correctmonth"));
			commRule.set("approvenum", dynObj.get("approvenum"));
			commRule.set("remark", dynObj.get("remark"));
			
			commRule.set("addscore", dynObj.get("addscore"));
			// Only the level ids are copied, and only when a level is set.
			DynamicObject levelStart = dynObj.getDynamicObject("levelstart");
			if (levelStart != null) {
				commRule.set("levelstart_id", levelStart.getLong("id"));
			}
			DynamicObject levelEnd = dynObj.getDynamicObject("levelend");
			if (levelEnd != null) {
				commRule.set("levelend_id", levelEnd.getLong("id"));
			}
			commRule.set("flag", dynObj.get("flag"));
			
			commRules.add(commRule);
		}
		
		// existing rules are replaced by the current entry rows
		// Every entry row is saved as a rule with status C, because all stored rules are cleared
		// just before the save.
		OperationResult opResult = super.replaceAll("task_credit_commonrule", commRules.toArray(new DynamicObject[0]));
		super.afterSaveOperation(opResult, "task_credit_commrulelist", getView());
		return opResult.isSuccess();
	}

	private void updateStatus(String opVal) {
		boolean isSuccess = CreditUpdateStatusUtil.updateStatus(getView(), getModel(), "task_credit_commonrule",
				"entryentity", opVal);
		// afterUpdateStatus runs only when the status util reports success.
		if (isSuccess) {
			super.afterUpdateStatus(opVal, "task_credit_commrulelist", getView());
		}
	}
}
