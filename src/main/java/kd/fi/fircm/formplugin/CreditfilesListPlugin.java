/*
 * Drives the credit-file list: beforeDoOperation checks permissions for the initialize, change-log
 * and export operations, then afterDoOperation either opens the change-log list for the selected
 * rows or starts a chain of confirmation dialogs. The page-cache key "prompt" carries the
 * confirmation count from afterDoOperation to confirmCallBack. When the count reaches 2, a Yes
 * runs initialization, which in one new transaction marks every modify log as status D, deletes
 * live credit files and rebuilds one file plus one modify log per user and department at the
 * default credit level. Hyperlinks in the list open the same change-log list, filtered for the
 * clicked row's user.
 */
package kd.fi.fircm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

/**
 * Registered as both click and item-click listener; the list control is always looked up by the
 * key "billlistap".
 */
public class CreditfilesListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /**
     * Logger used for the start and end of each per-department batch and for initialization
     * failures.
     */
    private static final Log log = LogFactory.getLog(CreditfilesListPlugin.class);

    /**
     * Form id passed as the checked object in every permission check in this class.
     */
    private static final String CREDIT_FILE_LIST = "fircm_creditfile_treelist";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_changeloglist".equals(itemKey)) {
        }
    }

    /**
     * 变更记录列表
     */
    private void changeLogList() {
        // Reads the list control's current selection; the change-log button works on these rows
        // rather than on a clicked hyperlink.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        int size = selectedRows.size();
        if (size == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要查看变更记录的用户。", "CreditfilesListPlugin_12",
                    "fi-fircm-formplugin", new Object[0]));
            return;
        }
        // Caps the selection at 1000 rows, which also bounds the size of the id "in" filter built
        // in getCreditFiles.
        if (size > 1000) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据超过1000行，请重新选择。", "CreditfilesListPlugin_13",
                    "fi-fircm-formplugin", new Object[0]));
            return;
        }

        List<Long> creditFilesIds = new ArrayList(8);
        for (ListSelectedRow row : selectedRows) {
            creditFilesIds.add((Long) row.getPrimaryKeyValue());
        }
        // Files in status D are dropped by the query, so a selection made only of such rows yields
        // an empty result and nothing is opened.
        DynamicObjectCollection creditFilesList = this.getCreditFiles(creditFilesIds);
        if (CollectionUtils.isEmpty(creditFilesList)) {
            return;
        }
        List<Long> userIds = new ArrayList(8);
        List<String> userNumbers = new ArrayList(8);

        for (DynamicObject dynObj : creditFilesList) {
            userIds.add(dynObj.getLong("userid"));
            userNumbers.add(dynObj.getString("usernumber"));
        }
        // The change-log list receives parallel lists of user ids and user numbers, plus a marker
        // that tells it the request came from the toolbar button rather than a hyperlink.
        Map paramMap = new HashMap(8);
        paramMap.put("userid", userIds);
        paramMap.put("usernumber", userNumbers);
        paramMap.put("Creditfiles", "creditfileslist_btn");
        openCreditChangeLogForm(paramMap);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only Donothing and ExportList operations are checked here; every other operation passes
        // through unchanged.
        Object source = e.getSource();
        if (source instanceof Donothing) {
            String opeKey = (((Donothing) source).getOperateKey());
            if ("donothing_initialization".equals(opeKey)) {
                // The user id comes back as a string and is parsed; a parse failure or any error
                // from the permission service lands in the catch and counts as no permission.
                String userId = RequestContext.get().getUserId();
                try {
                    // Unlike the other two checks, this one passes the app number directly instead
                    // of resolving the app id from metadata.
                    boolean checkResult = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "fircm", CREDIT_FILE_LIST,
                            "0K6+MBJG6TZL");
                    if (!checkResult) {
                        e.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("无“信用档案列表”的“初始化”权限，请联系管理员。",
                                "CreditfilesListPlugin_10", "fi-fircm-formplugin", new Object[0]));
                    }
                } catch (Exception error) {
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“信用档案列表”的“初始化”权限，请联系管理员。",
                            "CreditfilesListPlugin_10", "fi-fircm-formplugin", new Object[0]));
                }
            } else if ("donothing_changeloglist".equals(opeKey)) {
                // The helper shows its own error message, so only the cancellation is needed here.
                boolean hasPermission = this.checkChangeLogPermission();
                if (!hasPermission) {
                    e.setCancel(true);
                }
            }
        } else if (source instanceof ExportList) {
            String opeKey = ((ExportList) source).getOperateKey();
            if ("exportlistbyselectfields".equals(opeKey)) {
                boolean hasPermission = this.checkExportPermission();
                if (!hasPermission) {
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Runs only after a successful operation, so a cancelled permission check never reaches
        // the confirmation chain.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            if ("donothing_initialization".equals(key)) {
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("callBackId", this);
                // Whether any credit file outside status D exists decides how many confirmations
                // are required.
                QFilter statusFilter = new QFilter("status", "!=", 'D');
                if (!QueryServiceHelper.exists("task_creditfiles", new QFilter[]{statusFilter})) {
                    // With no live files the counter starts at 2, so the first Yes in
                    // confirmCallBack goes straight to initialization.
                    getPageCache().put("prompt", "2");
                    this.getView().showConfirm(ResManager.loadKDString("初始化信用档案，将会初始化所有用户信用数据，确认要初始化吗？",
                            "CreditfilesListPlugin_0", "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                } else {
                    // With live files the counter starts at 0 unless a value is already cached, so
                    // three Yes answers are needed: 0 to 1, 1 to 2, then initialization.
                    if (getPageCache().get("prompt") == null) {
                        getPageCache().put("prompt", "0");
                    }
                    this.getView().showConfirm(ResManager.loadKDString("初始化信用档案，将会初始化所有用户信用数据，确认要初始化吗？",
                            "CreditfilesListPlugin_0", "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                }
            } else if ("donothing_changeloglist".equals(key)) {
                this.changeLogList();
            }
        }
    }

    /**
     * Resolves the app id from app metadata and checks the change-log permission item on the list
     * form, showing an error when it is missing. It returns the result so beforeDoOperation can
     * cancel.
     */
    private boolean checkChangeLogPermission() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("fircm").getId();
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, CREDIT_FILE_LIST, "1FJ194L33FM6");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“信用档案列表”的“变更记录”权限，请联系管理员。",
                    "CreditfilesListPlugin_14", "fi-fircm-formplugin", new Object[0]));
        }
        return hasPermission;
    }

    /**
     * Follows the same pattern as checkChangeLogPermission, but for the permission item of the
     * export-by-selected-fields operation.
     */
    private boolean checkExportPermission() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("fircm").getId();
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, CREDIT_FILE_LIST, "4730fc9f000004ae");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“信用档案列表”的“引出”权限，请联系管理员。",
                    "CreditfilesListPlugin_15", "fi-fircm-formplugin", new Object[0]));
        }
        return hasPermission;
    }

    private DynamicObjectCollection getCreditFiles(List<Long> creditFileIds) {
        // The aliases userid and usernumber are the names read back in changeLogList.
        String selectFields = "id, user.id userid, user.name username,user.number usernumber";
        QFilter filter = new QFilter("id", "in", creditFileIds);
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        return QueryServiceHelper.query("task_creditfiles", selectFields, new QFilter[]{filter, statusFilter}, null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any answer other than Yes resets the counter, so an interrupted chain starts over on the
        // next initialization.
        int result = e.getResult().getValue();
        if (result == MessageBoxResult.Yes.getValue()) {
            // Example: a counter of 1 becomes 2 and the same confirmation is shown again; only a
            // Yes received while the counter is 2 runs initialization.
            if (Long.parseLong(getPageCache().get("prompt")) != 2) {
                getPageCache().put("prompt", Long.parseLong(getPageCache().get("prompt")) + 1 + "");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId", this);
                this.getView().showConfirm(ResManager.loadKDString("初始化信用档案，将会初始化所有用户信用数据，确认要初始化吗？", "CreditfilesListPlugin_0", "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                // The list refreshes only when initialization succeeded; the counter is reset to 0
                // either way.
                boolean initResult = this.initialization();
                if (initResult) {
                    getView().updateView();
                }
                getPageCache().put("prompt", "0");
            }
        } else {
            getPageCache().put("prompt", "0");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String name = args.getHyperLinkClickEvent().getFieldName();
        // User-name links are left to default handling and are not cancelled.
        if ("user_name".equals(name)) {
            return;
        }
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The clicked row is matched by row key among the selected rows. If it is not among them,
        // the id is 0 and the lookup below finds no file.
        Long rowId = this.getSelectRowId(selectedRows, rowIndex);
        DynamicObject creditFile = this.getCreditFileObj(rowId);
        if (creditFile == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该档案不存在。", "CreditfilesListPlugin_2",
                    "fi-fircm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        } else {
            String userNumber = creditFile.getString("user.number");
            long userid = creditFile.getLong("user.id");
            long deptid = creditFile.getLong("dept.id");

            Map<String, Object> paramMap = new HashMap<>(8);
            // The field name picks the filters passed to the change-log list. The
            // unqualified-total column asks for modify types 2 and 4 from sources 2, 3 and 4; any
            // other linked column asks for types 1 and 3 from source 2.
            if ("unqualifiedtotalnum".equalsIgnoreCase(name)) {
                paramMap.put("modifytype", Arrays.asList("2", "4"));
                paramMap.put("modifysource", Arrays.asList("2", "3", "4"));
            } else {
                paramMap.put("modifytype", Arrays.asList("1", "3"));
                paramMap.put("modifysource", Collections.singletonList("2"));
            }
            paramMap.put("raiser", userid);
            paramMap.put("dept", deptid);
            paramMap.put("Creditfiles", "creditfilesList_link");
            paramMap.put("usernumber", userNumber);
            openCreditChangeLogForm(paramMap);
            // Cancelled after opening the form so the list's default hyperlink behaviour does not
            // also run.
            args.setCancel(true);
        }
    }

    /**
     * Returns false without touching data when no default level is configured, and false when any
     * step throws and the transaction is marked for rollback; true otherwise.
     */
    private boolean initialization() {
        IFormView view = getView();
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        DynamicObject defaultLevel = service.getDefaultLevel();
        if (defaultLevel == null) {
            view.showTipNotification(ResManager.loadKDString("请先在信用等级中配置默认等级。", "CreditfilesListPlugin_3",
                    "fi-fircm-formplugin", new Object[0]));
            return false;
        }
        boolean initResult = true;
        // The log update, the deletion and the creation all run inside this new transaction, so
        // marking it for rollback on failure keeps a half-finished rebuild from being committed.
        try (TXHandle h = TX.requiresNew("ssc_credit_init")) {
            try {
                // Order matters: old modify logs are marked D before the new ones are saved with
                // status C, so the new initialization logs stay live.
                updateCreditModifyLog();
                this.initCreditFiles(defaultLevel);
            } catch (Throwable e) {
                h.markRollback();
                view.showConfirm(ResManager.loadKDString("信用档案初始化异常，请重试或联系管理员。", "CreditfilesListPlugin_7",
                        "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.OK);
                log.error(" creditfile initialization failed: ", e);
                initResult = false;
            }
        }
        return initResult;
    }

    private void initCreditFiles(DynamicObject defaultLevel) {
        // Every live file is deleted before rebuilding, even when the user query below returns
        // nothing.
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        DeleteServiceHelper.delete("task_creditfiles", new QFilter[]{statusFilter});
        // Only enabled users and their non-part-time job entries qualify; each returned row pairs
        // a user with one department.
        QFilter partJobFil = new QFilter("entryentity.ispartjob", "=", Boolean.FALSE);
        QFilter enableFil = new QFilter("enable", "=", Boolean.TRUE);
        // The algo key only labels the DataSet query.
        String algoKey = this.getClass() + ".getAllUsersOfOrg()";

        DataSet userDSet = QueryServiceHelper.queryDataSet(algoKey, "bos_user", "id,entryentity.dpt dpt",
                new QFilter[]{partJobFil, enableFil}, null);
        Throwable e = null;
        try {
            // Maps a department id to its users; the set removes duplicates when a user is listed
            // twice under one department.
            Map<Long, Set<Long>> orgUserMap = new HashMap(8);
            // An empty result only shows a tip for three seconds; the loop and the final save then
            // do nothing.
            if (!userDSet.hasNext()) {
                this.getView().showTipNotification(ResManager.loadKDString("行政组织中没有主职人员。", "CreditfilesListPlugin_11",
                        "fi-fircm-formplugin", new Object[0]), 3000);
            }
            for (Row row : userDSet) {
                Long userId = row.getLong("id");
                Long dptId = row.getLong("dpt");
                Set<Long> userIds = orgUserMap.get(dptId);
                // The first user of a department creates its set, so the size check runs only when
                // adding to an existing set.
                if (CollectionUtils.isEmpty(userIds)) {
                    userIds = new HashSet<>(128);
                    userIds.add(userId);
                    orgUserMap.put(dptId, userIds);
                } else {
                    userIds.add(userId);
                    // flush a department's batch every 1000 users
                    if (userIds.size() == 1000) {
                        // The batch is saved and cleared, but the set stays in the map, so later
                        // users of that department keep accumulating and the remainder is saved by
                        // the map overload.
                        createCreditFiles(defaultLevel, userIds, dptId);
                        userIds.clear();
                    }
                }
            }
            // The map overload skips sets left empty by a flush on a department's last user.
            if (!CollectionUtils.isEmpty(orgUserMap)) {
                createCreditFiles(defaultLevel, orgUserMap);
            }
        } catch (Throwable e2) {
            // The throwable is recorded before rethrowing so the finally block can attach a close
            // failure to it as suppressed instead of hiding it.
            e = e2;
            throw e2;
        } finally {
            if (userDSet != null) {
                if (e != null) {
                    try {
                        userDSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    userDSet.close();
                }
            }
        }
    }

    /**
     * Saves one department's batch: company ids are looked up once for the whole set, then a file
     * and a matching log are built for each user and saved as two separate arrays.
     */
    private void createCreditFiles(DynamicObject defaultLevel, Set<Long> userIds, Long deptId) {
        log.error(this.getClass().getName() + " start createCreditFiles by userIds");
        List<DynamicObject> creditFiles = new ArrayList(128);
        List<DynamicObject> creditLogs = new ArrayList(128);
        Map<Long, Long> companysOfUsers = UserServiceHelper.getCompanyByUserIds(new ArrayList(userIds));
        for (Long userId : userIds) {
            DynamicObject creditFile = buildCreditFile(userId, deptId, defaultLevel, companysOfUsers.get(userId));
            DynamicObject creditLog = buildCreditModifyLog(userId, deptId, defaultLevel.getString("name"),
                    defaultLevel.getBigDecimal("defaultvalue"), companysOfUsers.get(userId));
            creditFiles.add(creditFile);
            creditLogs.add(creditLog);
        }
        if (creditFiles.size() > 0) {
            SaveServiceHelper.save(creditFiles.toArray(new DynamicObject[0]));
        }
        if (creditLogs.size() > 0) {
            SaveServiceHelper.save(creditLogs.toArray(new DynamicObject[0]));
        }
        log.error(this.getClass().getName() + " end createCreditFiles by userIds");
    }

    /**
     * Flattens all departments into shared lists and saves them every 1000 records, so one save
     * can mix departments; the remainder after the loop is saved last.
     */
    private void createCreditFiles(DynamicObject defaultLevel, Map<Long, Set<Long>> orgUserMap) {
        List<DynamicObject> creditFiles = new ArrayList(128);
        List<DynamicObject> creditLogs = new ArrayList(128);
        String levelName = defaultLevel.getString("name");
        BigDecimal defaultVal = defaultLevel.getBigDecimal("defaultvalue");
        for (Map.Entry<Long, Set<Long>> entry : orgUserMap.entrySet()) {
            Long dptId = entry.getKey();
            Set<Long> userIds = entry.getValue();
            if (CollectionUtils.isEmpty(userIds)) {
                continue;
            }
            // Company lookup is done once per department; a user missing from the result gets a
            // null company.
            Map<Long, Long> companysOfUsers = UserServiceHelper.getCompanyByUserIds(new ArrayList(userIds));
            for (Long userId : userIds) {
                DynamicObject creditFile = this.buildCreditFile(userId, dptId, defaultLevel, companysOfUsers.get(userId));
                DynamicObject creditLog = this.buildCreditModifyLog(userId, dptId, levelName, defaultVal, companysOfUsers.get(userId));
                creditFiles.add(creditFile);
                creditLogs.add(creditLog);
                // Files and logs are added in pairs, so both lists reach 1000 together and are
                // cleared together.
                if (creditFiles.size() == 1000) {
                    SaveServiceHelper.save(creditFiles.toArray(new DynamicObject[1000]));
                    SaveServiceHelper.save(creditLogs.toArray(new DynamicObject[1000]));
                    creditFiles.clear();
                    creditLogs.clear();
                }
            }
        }
        if (creditFiles.size() > 0) {
            SaveServiceHelper.save(creditFiles.toArray(new DynamicObject[creditFiles.size()]));
        }
        if (creditLogs.size() > 0) {
            SaveServiceHelper.save(creditLogs.toArray(new DynamicObject[creditLogs.size()]));
        }
    }

    /**
     * Opens the modify-log list in a new main tab, passing the map as custom parameters.
     */
    private void openCreditChangeLogForm(Map<String, Object> paramMap) {
        ListShowParameter listShowParam = new ListShowParameter();
        listShowParam.setBillFormId("task_creditmodifylog");
        listShowParam.setFormId("bos_list");
        listShowParam.setCustomParams(paramMap);
        listShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParam);
    }

    /**
     * Linear scan over the selection; returns 0 when no selected row has the given row key.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                // The primary key goes through its string form, so any numeric key type converts
                // to Long.
                return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return 0L;
    }

    private DynamicObject getCreditFileObj(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        // Files in status D count as absent, so clicking one reports that the file does not exist.
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        return QueryServiceHelper.queryOne("task_creditfiles",
                "id,user.name,user.id,user.number,dept.id,dept.name,company.id,company.name",
                new QFilter[]{filter, statusFilter});
    }

    /**
     * New files take the level's id and default value and are stored with status C and enable 1,
     * with the same timestamp for creation and modification.
     */
    private DynamicObject buildCreditFile(Long userId, Long deptId, DynamicObject defaultLevel, Long companyId) {
        DynamicObject creditFile = BusinessDataServiceHelper.newDynamicObject("task_creditfiles");
        creditFile.set("user", userId);
        creditFile.set("creditlevel", defaultLevel.get("id"));
        creditFile.set("creditvalue", defaultLevel.get("defaultvalue"));
        creditFile.set("enable", '1');
        creditFile.set("status", 'C');
        Date date = new Date();
        creditFile.set("createtime", date);
        creditFile.set("modifytime", date);
        creditFile.set("dept", deptId);
        creditFile.set("company", companyId);
        return creditFile;
    }

    private DynamicObject buildCreditModifyLog(Long userId, Long deptId, String newLevel,
                                               BigDecimal newScore, Long companyId) {
        // Each initialization log records the default level and score as the new values;
        // modifysource is 0 and modifytype is left empty, which neither hyperlink filter requests.
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
        modifyLog.set("raiser", userId);
        modifyLog.set("enable", '1');
        modifyLog.set("status", 'C');
        modifyLog.set("company", companyId);
        modifyLog.set("dept", deptId);
        modifyLog.set("modifytype", "");
        modifyLog.set("modifysource", "0");
        modifyLog.set("newlevel", newLevel);
        modifyLog.set("newgrade", newScore);
        // The change equals the new score because the starting score is taken as zero.
        modifyLog.set("changedscore", newScore.subtract(BigDecimal.ZERO));
        modifyLog.set("billtopic", "");
        String logDesc = ResManager.loadKDString("初始化(%1$s修改)", "CreditfilesListPlugin_5",
                "fi-fircm-formplugin", new Object[0]);
        // The localized template has one placeholder, filled with the current user's name.
        modifyLog.set("description", String.format(logDesc, RequestContext.get().getUserName()));
        modifyLog.set("modifydate", new Date());
        return modifyLog;
    }

    private void updateCreditModifyLog() {
        // Raw SQL on the ssc route marks every live modify log as status D in one statement,
        // bypassing the entity layer.
        String sql = "update t_tk_creditmodifylog set fstatus = 'D' where fstatus != 'D'";
        DB.execute(DBRoute.of("ssc"), sql, new Object[0]);
    }
}
