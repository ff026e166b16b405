/*
 * Drives a list of the current user's credit modify-log rows: it wires a filter container and the
 * bill list to itself, and restricts every load to rows raised by the current user whose status is
 * not D. Searches merge scheme, fast and user filters before refreshing the list. The allege
 * operation is vetted before it runs: one row must be chosen, its status and modify source must
 * pass, and no open appeal may exist. Only after a successful operation does it open an appeal
 * form or the appeal list. Clicking a bill number opens the source bill read-only.
 */
package kd.fi.fircm.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holds no instance state; the list control key and the entity form ids are shared through
 * constants, so every handler works on the same list.
 */
public class MyCreditListPlugin extends AbstractFormPlugin implements FilterContainerInitListener, SearchClickListener, HyperLinkClickListener {
    private static final String BILLLISTAP = "billlistap";
    private static final String ENTITY_CREDITMODIFYLOG = "task_creditmodifylog";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_ALLEGE = "allege";
    private static final String KEY_ALLEGERECORD = "allegerecord";

    /**
     * Modify-source codes that may be appealed; a modify source that is not one of these strings,
     * null included, cancels the allege operation.
     */
    private static final String[] legalArray = {"2", "3", "4", "5"};

    @Override
    public void initialize() {
        super.initialize();
        // The filter container is bound to the modify-log entity so that its filter fields come
        // from that entity; registering this class here is what makes filterContainerInit and
        // click fire.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId(ENTITY_CREDITMODIFYLOG);
        fc.setEntityId(ENTITY_CREDITMODIFYLOG);
        fc.addFilterContainerInitListener(this);
        fc.addSearchClickListener(this);
        fc.setNeedShareScheme(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener hyperLinkClick is never called for the list's link columns.
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final FilterContainer filterContainer = this.getControl("filtercontainerap");
        final Tips newTips = filterContainer.getCtlTips();
        // Replaces the container's tip text with a localized description each time data is bound.
        newTips.setContent(ResManager.getLocaleString("用户可查看自己的信用信息，包括信用等级、信用分、以及主职位组织配置的“我的权益”和“注意事项”。用户也可对有异议信用变更日志发起申诉。", "MyCreditListPlugin_4", "fi-fircm-formplugin"));
        filterContainer.setCtlTips(newTips);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // The user filter is applied at init as well, so the first load is already limited to the
        // current user's rows before any search click.
        setPreFilter();

        final List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        schemeFilterColumns.removeIf(f -> f.getFieldName().equals("dept.name"));

        final List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
        // The raiser fast filters are dropped because setPreFilter already fixes raiser.id to the
        // current user.
        fastFilterColumns.removeIf(f -> f.getFieldName().equals("raiser.name") || f.getFieldName().equals("raiser.number"));

        // add billno
        final FilterColumn billNoFilter = new FilterColumn("billno");
        // The caption comes from the entity metadata, so it shows the localized display name of
        // billno.
        final LocaleString billNoLoStr = EntityMetadataCache.getDataEntityType(ENTITY_CREDITMODIFYLOG).getProperty("billno").getDisplayName();
        billNoFilter.setCaption(billNoLoStr);
        fastFilterColumns.add(billNoFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, KEY_ALLEGE)) {
            List<Object> selectedRowKeys = this.getSelectedRowKeys();
            // Allege needs exactly one selected row; zero or several rows cancel the operation
            // after a tip.
            if (!verSelectedCount(selectedRowKeys.size(), true)) {
                args.setCancel(true);
                return;
            }
            // 已重置的，不可申诉
            Long creditModifyLog = (Long) selectedRowKeys.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(creditModifyLog, ENTITY_CREDITMODIFYLOG);
            // If no log is loaded, none of the checks below run and the operation goes ahead.
            if (dynamicObject != null) {
                String status = dynamicObject.getString("status");
                // The comparison ignores case, so both "D" and "d" block the appeal.
                if (status.equalsIgnoreCase("D")) {
                    getView().showTipNotification(ResManager.loadKDString("用户信用档案已重新初始化，该信用变更日志已作废，无法申诉。", "MyCreditListPlugin_6", "fi-fircm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String modifySource = dynamicObject.getString("modifysource");
                List<String> legalList = Arrays.asList(legalArray);
                if (!legalList.contains(modifySource)) {
                    getView().showTipNotification(ResManager.loadKDString("只能对变更来源为审核、影像超期、共享质检任务、信用申诉的信用变更日志进行申诉。", "MyCreditListPlugin_7", "fi-fircm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 是否发起过信用申诉
                QFilter modifyLogFilter = new QFilter("creditmodifylogid", "=", creditModifyLog);
                QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
                // Any appeal in bill status B or C that points at this log blocks a second one.
                // The return below is not needed because nothing else follows before super.
                boolean hasAppealingData = QueryServiceHelper.exists("fircm_creditappeal", new QFilter[] {modifyLogFilter, statusFilter});
                if (hasAppealingData) {
                    getView().showTipNotification(ResManager.loadKDString("关联信用变更日志已发起信用申诉，请查看申诉记录。", "MyCreditListPlugin_5", "fi-fircm-formplugin"));
                    args.setCancel(true);
                }
            }
        }
        // The early returns above skip this super call; only the checked paths and other
        // operations reach it.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Follow-up screens open only when the operation result exists and reports success.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (afterDoOperationEventArgs.getOperateKey()) {
        case KEY_REFRESH:
            refreshOp();
            break;
        case KEY_ALLEGE:
            allegeOp();
            break;
        case KEY_ALLEGERECORD:
            allegeRecordOp();
            break;
        default:
            break;
        }
    }

    @Override
    public void click(SearchClickEvent evt) {
        // 设置搜索框过滤条件
        BillList list = this.getControl(BILLLISTAP);
        // The client filter is reset to the plain user filter first. Otherwise the read below
        // would pick up the scheme filters merged by the previous search, and filters would pile
        // up on every click.
        setPreFilter();
        // 方案过滤条件
        List<QFilter> clientQFilter = evt.getFilterParameter().getQFilters();
        // 获取之前设置的Client过滤条件，如setPreFilter()中设置的
        clientQFilter.addAll(list.getClientQueryFilterParameter().getQFilters());
        list.setClientQueryFilterParameter(new FilterParameter(clientQFilter, null));
        // 将快速过滤面板的过滤条件设置到getQueryFilterParameter
        list.setQueryFilterParameter(new FilterParameter(evt.getFastQFilters(), null));
        // 刷新单据列表
        BillList billList = this.getControl(BILLLISTAP);
        if (billList != null) {
            // The selection is cleared before refreshing so that keys from the old result set do
            // not stay selected.
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals("billno", fieldName)) {
            int rowIndex = args.getRowIndex();
            // The link works only if the clicked row is also among the selected rows; its row
            // index is matched against their row keys.
            ListSelectedRowCollection selectedRows = this.getView().<BillList>getControl(BILLLISTAP).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showMessage(ResManager.loadKDString("请选择日志。", "MyCreditListPlugin_0",
                        "fi-fircm-formplugin"));
                return;
            }
            Long rowID = getSelectRowId(selectedRows, rowIndex);
            if(rowID == null || rowID == 0) {
                getView().showMessage(ResManager.loadKDString("未选择日志。", "MyCreditListPlugin_1",
                        "fi-fircm-formplugin"));
                return;
            }
            DynamicObject logObj = getCreditModifyLog(rowID);
            // When no log row matches, the click is ignored without a message.
            if (logObj == null) {
                return;
            }
            String pkId = logObj.getString("billid");
            Long pkIdLong = 0L;
            try {
                // billid is stored as text; a value that will not parse as a long shows a message
                // instead of opening a form.
                pkIdLong = Long.valueOf(pkId);
            } catch (NumberFormatException e) {
                getView().showMessage(ResManager.loadKDString("暂不支持查看异构系统单据。", "MyCreditListPlugin_8",
                        "fi-fircm-formplugin"));
                return;
            }
            String billEntity = logObj.getString("billentity").trim();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.AUDIT);
            parameter.setHasRight(true);
            parameter.setPkId(pkIdLong);
            parameter.setFormId(billEntity);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The source bill opens in view mode as audited, flagged as permitted, in a new main
            // tab, with an extra plugin attached.
            parameter.addCustPlugin("kd.bos.ext.fircm.formplugin.CreditHideBillMenuPlugin");
            this.getView().showForm(parameter);
        }
    }

    /**
     * Returns the key of the first selected row whose row key equals rowIndex, or null. Example:
     * rowIndex 3 with selected row keys 1 and 3 yields the primary key of the second entry. A
     * non-numeric key throws NumberFormatException.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            final ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue().toString());
            }
        }
        return null;
    }

    private DynamicObject getCreditModifyLog(Long rowID) {
        // 对信用变更日志表进行查询，获取信用变更日志
        QFilter filter = new QFilter("id", "=", rowID);
        // Only billtopic, billentity and billid are read; hyperLinkClick uses the last two.
        return QueryServiceHelper.queryOne(ENTITY_CREDITMODIFYLOG,
                "billtopic,billentity,billid", new QFilter[]{filter});
    }

    /**
     * 设置Client过滤条件
     */
    private void setPreFilter() {
        // 根据用户信息查询所有的信用变更日志，并设置默认过滤条件
        BillList list = this.getControl(BILLLISTAP);
        long currUserId = RequestContext.get().getCurrUserId();
        // Built on every call from the request's current user, so the filter always tracks whoever
        // is signed in.
        QFilter preQFilter = new QFilter("raiser.id", "=", currUserId);
        QFilter statusFilter = new QFilter("status", "!=", "D");
        preQFilter.and(statusFilter);
        // The whole client filter parameter is replaced, dropping any filters set earlier.
        list.setClientQueryFilterParameter(new FilterParameter(preQFilter, null));
    }

    /**
     * 刷新
     */
    private void refreshOp() {
        BillList billList = this.getControl(BILLLISTAP);
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
        // code refresh
        IFormController formController = this.getView().<IFormController>getService(IFormController.class);
        if (formController != null) {
            formController.loadData();
        }
    }

    private void allegeOp() {
        List<Object> selectedRowKeys = this.getSelectedRowKeys();
        // Runs after a successful allege, and checks the selection again for a single row before
        // it opens a new appeal form.
        if (!verSelectedCount(selectedRowKeys.size(), true)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setHasRight(true);
        parameter.setFormId("fircm_creditappeal");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The appeal form receives the log key as a string under creditLogId.
        parameter.setCustomParam("creditLogId", selectedRowKeys.get(0).toString());
        this.getView().showForm(parameter);
    }

    private void allegeRecordOp() {
        List<Object> selectedRowKeys = this.getSelectedRowKeys();
        // Several rows are allowed here, because the appeal list can filter on all selected log
        // keys at once.
        if (!verSelectedCount(selectedRowKeys.size(), false)) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fircm_creditappeal");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setLookUp(false);
        listShowParameter.setCustomParam("openInMyCredit", Boolean.TRUE);
        // An in filter on creditmodifylogid shows the appeals of every selected log.
        QFilter filter = new QFilter("creditmodifylogid", "in", selectedRowKeys);
        listShowParameter.getListFilterParameter().setFilter(filter);
        this.getView().showForm(listShowParameter);
    }

    private List<Object> getSelectedRowKeys() {
        ListSelectedRowCollection selected = this.<BillList>getControl(BILLLISTAP).getSelectedRows();
        Object[] primaryKeyValues = selected.getPrimaryKeyValues();
        // Arrays.asList gives a fixed-size list backed by the key array; callers only read it.
        return Arrays.asList(primaryKeyValues);
    }

    /**
     * Returns false with a tip when nothing is selected, or when onlyOne is set and more than one
     * row is chosen. Example: size 2 with onlyOne false returns true, and size 2 with onlyOne true
     * returns false.
     */
    private boolean verSelectedCount(int size, boolean onlyOne) {
        IFormView view = this.getView();
        if (size == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyCreditListPlugin_2",
                    "fi-fircm-formplugin"));
            return false;
        }
        if(size > 1 && onlyOne) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "MyCreditListPlugin_3",
                    "fi-fircm-formplugin"));
            return false;
        }
        return true;
    }
}
