/*
 * Dialog that assigns score-reduction rules to task bills. On creation it fills an entry grid with
 * one row per bill referenced by an enabled fircm_creditarg record; when OK is clicked it pairs
 * every selected bill with every rule id passed in the subScoreRuleList parameter, saves a
 * fircm_subscoredisquery record for each pair not yet stored, returns "assignok" to the parent and
 * closes. Cancel just closes the dialog.
 */
package kd.fi.fircm.formplugin.subscorerule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 信用评级 减分规则分配任务单界面插件
 */
public class SubScoreDistributeListPlugin extends AbstractListPlugin implements ClickListener {
	private static final Log log = LogFactory.getLog(SubScoreDistributeListPlugin.class);
	/**
	 * Captured in initialize so distributeSubScoreRule can read the rule ids the caller passed in.
	 */
	private FormShowParameter parameter;

	@Override
	public void initialize() {
		super.initialize();
		parameter = this.getView().getFormShowParameter();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons route to click, which tells them apart by control key.
		Button cancelBtn = this.getView().getControl("btncancel");
		cancelBtn.addClickListener(this);
		Button okBtn = this.getView().getControl("btnok");
		okBtn.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		QFilter qfilter = new QFilter("enable", "=", "1");
		String selectField = "bizbill.name,bizbill.id";
		DynamicObject[] taskbills = BusinessDataServiceHelper.load("fircm_creditarg", selectField,
				new QFilter[] { qfilter });
		// Row i of the entry is filled from bill i, which relies on the entry starting empty so
		// that created rows line up with the loop index.
		for (int i = 0; i < taskbills.length; i++) {
			this.getModel().createNewEntryRow("entryentity");
			DynamicObject dynObj = taskbills[i];
			this.getModel().setValue("taskbillname", dynObj.get("bizbill.name"), i);
			this.getModel().setValue("taskbillid", dynObj.get("bizbill.id"), i);
		}
		this.getView().updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if ("btnok".equalsIgnoreCase(c.getKey())) {
			this.distributeSubScoreRule();
		} else if ("btncancel".equalsIgnoreCase(c.getKey())) {
			this.getView().close();
		}
	}

	private void distributeSubScoreRule() {
		List<String> taskBillIds = this.getCurrentSelector();
		// With no grid row selected only a tip is shown, and the dialog stays open.
		if (CollectionUtils.isEmpty(taskBillIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条数据。", "SubScoreDistributeListPlugin_0", "fi-fircm-formplugin"));
			return;
		}
		// The caller must pass a list under subScoreRuleList; it is cast without a check.
		List<Long> subScoreRuleIds = (List<Long>) this.parameter.getCustomParam("subScoreRuleList");
		this.saveData(taskBillIds, subScoreRuleIds);
		// The parent receives "assignok" after saving, even when every pair already existed and
		// nothing new was written.
		this.getView().returnDataToParent("assignok");
		this.getView().close();
	}

	/**
	 * Runs one existence query per bill and rule pair, so two bills and three rules make six
	 * queries and at most six new records.
	 */
	private void saveData(List<String> taskBillIds, List<Long> subScoreRuleIds) {
		List<DynamicObject> saveDataList = new ArrayList<>();
		for (String taskBillId : taskBillIds) {
			for (Long subScoreRuleId : subScoreRuleIds) {
				if (this.checkIsExist(taskBillId, subScoreRuleId)) {
					continue;
				}
				DynamicObject distributeQuery = new DynamicObject(
						EntityMetadataCache.getDataEntityType("fircm_subscoredisquery"));
				distributeQuery.set("taskbillid", taskBillId);
				distributeQuery.set("subscoreruleid", subScoreRuleId);
				// Every new record is created with status "C", enabled, and the current time.
				distributeQuery.set("status", "C");
				distributeQuery.set("enable", "1");
				distributeQuery.set("createtime", new Date());
				saveDataList.add(distributeQuery);
			}
		}
		// When every pair already exists the array is empty and save is called with no records.
		SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
	}

	private boolean checkIsExist(String taskBillId, Long subScoreRuleId) {
		List<QFilter> filterList = new ArrayList();
		filterList.add(new QFilter("taskbillid", "=", taskBillId));
		filterList.add(new QFilter("subscoreruleid", "=", subScoreRuleId));
		return QueryServiceHelper.exists("fircm_subscoredisquery",
				filterList.toArray(new QFilter[] {}));
	}

	/**
	 * Maps the grid's selected row indexes to entry rows and collects their task bill ids as
	 * strings.
	 */
	private List<String> getCurrentSelector() {
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
		AbstractGrid grid = this.getControl("entryentity");
		int[] selectedRows = grid.getEntryState().getSelectedRows();
		List<String> taskBillIdList = new ArrayList(8);
		for (int rowIndex : selectedRows) {
			DynamicObject dyo = dynamicObjects.get(rowIndex);
			taskBillIdList.add(dyo.getString("taskbillid"));
		}
		return taskBillIdList;
	}
}
