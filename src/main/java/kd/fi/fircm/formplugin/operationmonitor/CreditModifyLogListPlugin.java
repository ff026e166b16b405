/*
 * Backs a list of credit-modification log records: it narrows and pre-fills the list's filters
 * from the custom parameters the list was opened with, and opens the business bill behind a log
 * row when its bill number is clicked. filterContainerInit keeps the filter columns and calls
 * rebuildCommonFilter to set defaults, while setFilter adds hard conditions to every query. On a
 * "billno" click, the clicked row's key is matched to a selected row, the log is read from
 * task_creditmodifylog, and its billentity and billid decide which form and record open in
 * read-only view.
 */
package kd.fi.fircm.formplugin.operationmonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.task.util.FircmLicenseUtil;

public class CreditModifyLogListPlugin extends AbstractListPlugin {

	private static final String TYPE_SYSTEM = "fi-fircm-formplugin";
	/**
	 * Placeholders only; filterContainerInit replaces both with the columns the filter container
	 * supplies, so rebuildCommonFilter must run after that event.
	 */
	private List<FilterColumn> commFilCols = new ArrayList(8);
	private List<FilterColumn> fastFilCols = new ArrayList(8);

	/**
	 * Runs the group license check before the list opens, passing it the open arguments.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		FircmLicenseUtil.checkGroupLicense(e);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		// Only the bill number column is handled; clicks on other hyperlink fields fall through to
		// the default behaviour.
		if (StringUtils.equals("billno", fieldName)) {
			int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// The clicked row must be among the selected rows, because its primary key is read
			// from the selection, not from the row index.
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showMessage(
						ResManager.loadKDString("请选择日志。", "CreditModifyLogListPlugin_0", TYPE_SYSTEM));
				args.setCancel(true);
				return;
			}
			Long rowID = this.getSelectRowId(selectedRows, rowIndex);
			// Null means no selected row had the clicked row key; zero is also refused as a log
			// id.
			if (rowID == null || rowID == 0L) {
				this.getView().showMessage(
						ResManager.loadKDString("未选择日志。", "CreditModifyLogListPlugin_1", TYPE_SYSTEM));
				args.setCancel(true);
				return;
			}
			DynamicObject logObj = this.getCreditModifyLog(rowID);
			// A missing log row ends the handler silently, without a message and without
			// cancelling the default click.
			if (logObj == null) {
				return;
			}
			String pkIdStr = logObj.getString("billid");
			Long pkId = 0L;
			// billid is stored as text, and a value that is not a whole number, such as one
			// containing letters, is refused with a message instead of being opened.
			try {
				pkId = Long.valueOf(pkIdStr);
			} catch (NumberFormatException e) {
				this.getView().showMessage(
						ResManager.loadKDString("暂不支持查看异构系统单据。", "CreditModifyLogListPlugin_2", TYPE_SYSTEM));
				args.setCancel(true);
				return;
			}
			// billentity is trimmed because it becomes the form id of the bill to open.
			String billEntity = logObj.getString("billentity").trim();
			BillShowParameter parameter = new BillShowParameter();
			// Opens the bill in view status as an audited bill with rights granted, in a new main
			// tab, with one extra plugin attached to that form.
			parameter.setStatus(OperationStatus.VIEW);
			parameter.setBillStatus(BillOperationStatus.AUDIT);
			parameter.setHasRight(true);
			parameter.setPkId(pkId);
			parameter.setFormId(billEntity);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.addCustPlugin("kd.bos.ext.fircm.formplugin.CreditHideBillMenuPlugin");
			this.getView().showForm(parameter);
			// Cancelling stops the list's own hyperlink handling after the bill form has been
			// shown.
			args.setCancel(true);
		}
	}

	/**
	 * Linear scan that returns the primary key of the selected row whose row key equals the
	 * clicked index, or null when none matches.
	 */
	private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow listSelectedRow = selectedRows.get(i);
			int rowKey = listSelectedRow.getRowKey();
			if (rowIndex == rowKey) {
				return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue().toString());
			}
		}
		return null;
	}

	private DynamicObject getCreditModifyLog(Long rowID) {
		QFilter filter = new QFilter("id", "=", rowID);
		// Returns at most one row with the topic, entity and id of the logged bill, or null when
		// no log has that id.
		return QueryServiceHelper.queryOne("task_creditmodifylog", "billtopic,billentity,billid",
				new QFilter[] { filter });
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		this.commFilCols = args.getCommonFilterColumns();
		this.fastFilCols = args.getFastFilterColumns();
		this.rebuildCommonFilter();
	}

	private void rebuildCommonFilter() {
		List<String> names;
		Map<String, Object> paramMap = this.getCustomParams();
		// String.valueOf turns a missing parameter into the text "null", which matches no branch,
		// so nothing is pre-filled.
		String originalType = String.valueOf(paramMap.get("Creditfiles"));
		// The two opening types differ in case and are compared exactly; both set the raiser
		// number default, and only the link type goes on to set type and source defaults.
		if (!("creditfilesList_link".equals(originalType) || "creditfileslist_btn".equals(originalType))) {
			if ("fromEasVoucher".equals(originalType)) {
				for (FilterColumn fastFilterColumn : this.fastFilCols) {
					if (!"raiser.name".equals(fastFilterColumn.getFieldName()))
						continue;
					Object obj = paramMap.get("username");
					if (obj instanceof String) {
						fastFilterColumn.setDefaultValue(String.valueOf(obj));
						continue;
					}
					if (!(obj instanceof List))
						continue;
					// A list of names is passed as one element of the defaults array, while a
					// single name is set as one default value.
					names = (List) paramMap.get("username");
					fastFilterColumn.setDefaultValues(new Object[] { names });
				}
			}
		} else {
			for (FilterColumn fastFilterColumn : this.fastFilCols) {
				if (!"raiser.number".equals(fastFilterColumn.getFieldName()))
					continue;
				Object userNumber = paramMap.get("usernumber");
				// A list of numbers becomes the defaults directly; any other type is ignored.
				if (userNumber instanceof List) {
					fastFilterColumn.setDefaultValues((List) userNumber);
					continue;
				}
				if (!(userNumber instanceof String))
					continue;
				fastFilterColumn.setDefaultValue((String) userNumber);
			}
			if ("creditfileslist_btn".equals(originalType)) {
				return;
			}

			for (FilterColumn filterColumn : this.commFilCols) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				String fieldName = commonFilterColumn.getFieldName();
				if ("modifytype".equals(fieldName)) {
					// The link caller must supply at least two modification types, since both the
					// first and second are read, and only those two become defaults.
					List<String> types = (List) paramMap.get("modifytype");
					commonFilterColumn.setDefaultValues(new Object[] { types.get(0), types.get(1) });
					continue;
				}
				if (!"modifysource".equals(fieldName))
					continue;
				List<String> sources = (List) paramMap.get("modifysource");
				// Exactly three sources all become defaults; any other count keeps just the first,
				// so a list of two uses only its first entry and an empty list throws.
				if (sources.size() == 3) {
					commonFilterColumn.setDefaultValues(new Object[] { sources.get(0), sources.get(1), sources.get(2) });
					continue;
				}
				commonFilterColumn.setDefaultValues(new Object[] { sources.get(0) });
			}
		}
	}

	private Map<String, Object> getCustomParams() {
		return this.getView().getFormShowParameter().getCustomParams();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Every query excludes rows with status 'D', whatever the opening parameters.
		e.getQFilters().add(new QFilter("status", "!=", 'D'));
		Map<String, Object> paramMap = this.getCustomParams();
		Object userNumber = paramMap.get("usernumber");
		if (userNumber == null) {
			return;
		}
		// The raiser filter is enforced here even if the user clears the default set in
		// rebuildCommonFilter: a list gives an "in" condition, a string an equality, and any other
		// type adds nothing.
		if (userNumber instanceof List) {
			e.getQFilters().add(new QFilter("raiser.number", "in", (List) userNumber));
		} else if (userNumber instanceof String) {
			e.getQFilters().add(new QFilter("raiser.number", "=", (String) userNumber));
		}
	}
}
