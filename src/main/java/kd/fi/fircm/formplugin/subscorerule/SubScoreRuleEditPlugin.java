/*
 * Edit form for a credit-rating score-reduction rule, where a rule either subtracts a score or
 * drops the rating to a given credit level, with flag telling the two apart. Clicking the button
 * on the subscorestr text field opens task_creditscoresetting as a modal dialog with the current
 * score, level and flag, and closedCallBack writes the dialog's answer back and rebuilds the
 * subscorestr display text through buildSubScoreStr. After a plain save the form closes and the
 * parent shows a success notice; beforeImportData rejects imported rows that lack the fields their
 * flag requires.
 */
package kd.fi.fircm.formplugin.subscorerule;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 信用评级减分规则编辑插件
 */

public class SubScoreRuleEditPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册减分设置的监听
		TextEdit tx = this.getControl("subscorestr");
		// The listener is attached to the field's button, so click receives events whose source
		// key is subscorestr.
		tx.addButtonClickListener(this);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		String key = ((Control) e.getSource()).getKey();
		if ("subscorestr".equals(key)) {
			this.showCreditSettingForm();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Save-and-new is skipped so the form stays open for the next record; only a successful
		// plain save closes it.
		if (!(args.getSource() instanceof SaveAndNew)) {
			if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"CreditLevelListPlugin_6", "fi-fircm-formplugin"));
				this.getView().close();
			}

		}
	}

	private void showCreditSettingForm() {
		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("task_creditscoresetting");
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = this.getModel();
		Map<String, Object> paramMap = new HashMap<>();
		// The dialog gets the score, the level's primary key rather than the object, and the flag;
		// sublevel is left out when empty.
		paramMap.put("frompage", "sub");
		paramMap.put("subscore", model.getValue("subscore"));
		DynamicObject subLevel = (DynamicObject) model.getValue("sublevel");
		if (subLevel != null) {
			paramMap.put("sublevel", subLevel.getPkValue());
		}
		paramMap.put("flag", model.getValue("flag"));
		showParam.setCustomParams(paramMap);
		// The action id "setscorechange" is how closedCallBack tells this dialog's result apart.
		CloseCallBack callBack = new CloseCallBack(this, "setscorechange");
		showParam.setCloseCallBack(callBack);
		this.getView().showForm(showParam);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		Object returnData = e.getReturnData();
		// A null return, as when the dialog is closed without confirming, leaves the model
		// unchanged.
		if (returnData == null) {
			return;
		}

		if ("setscorechange".equals(e.getActionId())) {
			IDataModel model = this.getModel();
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			model.setValue("subscore", dataMap.get("subscore"));
			model.setValue("sublevel", dataMap.get("sublevel"));
			// The dialog's flag is stored inverted, and the inverted value is what
			// buildSubScoreStr receives: a returned true gives false, so the text shows a
			// subtracted score; a returned false gives true, so it shows the target level. The
			// returned map must contain a Boolean flag.
			boolean flag = (Boolean) dataMap.get("flag");
			String subScoreStr = this.buildSubScoreStr(!flag, dataMap.get("subscore"),
					(DynamicObject) dataMap.get("sublevel"));
			model.setValue("subscorestr", subScoreStr);
			model.setValue("flag", !flag);
		}
	}

	private String buildSubScoreStr(boolean flag, Object subScore, DynamicObject subLevel) {
		String subScoreStr = null;
		if (!flag) {
			// stripTrailingZeros with toPlainString turns 5.00 into "5" and 10.00 into "10"
			// without exponent notation; subScore must be a BigDecimal.
			subScoreStr = String.format(
					ResManager.loadKDString("减 %s 分", "SubScoreRuleEditPlugin_0", "fi-fircm-formplugin"),
					((BigDecimal) subScore).stripTrailingZeros().toPlainString());
		} else if (subLevel != null) {
			subScoreStr = String.format(ResManager.loadKDString("减分至 %s", "SubScoreRuleEditPlugin_1",
					"fi-fircm-formplugin"), subLevel.getString("name"));
		}
		return subScoreStr;
	}

	/**
	 * An imported row must have a flag; a true flag requires the target level's number and name,
	 * and a false flag requires the score, otherwise a KDBizException stops the import of that
	 * row.
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> data = e.getSourceData();
		Optional.ofNullable(data.get("flag")).orElseThrow(() -> {
			return new KDBizException(ResManager.loadKDString("是：降级，否：减分不能为空",
					"SubScoreRuleListPlugin_5", "fi-fircm-formplugin", new Object[0]));
		});
		Boolean flag = (Boolean) data.get("flag");
		if (flag) {
			Optional.ofNullable(data.get("sublevel.number")).orElseThrow(() -> {
				return new KDBizException(
						ResManager.loadKDString("减分至信用等级.编码不能为空", "SubScoreRuleListPlugin_6", "fi-fircm-formplugin"));
			});
			Optional.ofNullable(data.get("sublevel.name")).orElseThrow(() -> {
				return new KDBizException(
						ResManager.loadKDString("减分至信用等级.信用等级名称不能为空", "SubScoreRuleListPlugin_7", "fi-fircm-formplugin"));
			});
		} else {
			Optional.ofNullable(data.get("subscore")).orElseThrow(() -> {
				return new KDBizException(
						ResManager.loadKDString("减分不能为空", "SubScoreRuleListPlugin_8", "fi-fircm-formplugin"));
			});
		}
	}
}
