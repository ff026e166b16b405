/*
 * Maintains a grid of rules that pair a number of days an image has gone un-uploaded with a score
 * deduction, stored as task_creditbyimagenew records. afterBindData fills the grid from storage.
 * propertyChanged checks each edit to days or deduction and writes the outcome into the page-cache
 * entry IS_VALID. A donothing_save operation reads that entry, runs checkData and then saveData,
 * and is cancelled unless all three pass. The donothing_enable and donothing_disable operations
 * change record status through updateStatus after they run.
 */
package kd.fi.fircm.formplugin.creditchangerule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.common.credit.CreditUpdateStatusUtil;
import kd.fi.fircm.formplugin.CreditChangeRuleAbstractFormPlugin;

/**
 * 影像超N天未上传减分规则插件
 */
public class CreditByImageNewFormPlugin extends CreditChangeRuleAbstractFormPlugin {
    /**
     * Page-cache key holding "true" or "false": the outcome of the latest propertyChanged check.
     * It is reset to "true" after each data bind and read before saving.
     */
    private static final String IS_VALID = "valid";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar tb = this.getControl("toolbarap");
        tb.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows written by initFormData count as loaded data, not edits, so the changed flag is
        // cleared. Validity is reset so a freshly loaded grid can be saved.
        this.initFormData();
        this.getModel().setDataChanged(false);
        this.getPageCache().put(IS_VALID, "true");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // Refresh only calls updateView on the current view; it does not call initFormData.
        if ("refresh".equals(itemKey)) {
            this.getView().updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String key = ((Donothing) source).getOperateKey();
            if ("donothing_save".equals(key)) {
                // Saving happens here, before the operation runs. result stays false unless
                // checkData passes and saveData succeeds, and any false result cancels the
                // operation.
                boolean result = false;
                // 属性变更校验未通过时取消保存
                boolean isValid = Boolean.parseBoolean(this.getPageCache().get(IS_VALID));
                // A missing cache entry parses as false, so save is also blocked when the flag was
                // never written.
                if (!isValid) {
                    args.setCancel(true);
                    return;
                }
                boolean checkResult = this.checkData();
                if (checkResult) {
                    result = saveData();
                }
                if (!result) {
                    // 取消执行
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("donothing_disable".equals(key)) {
            this.updateStatus("0");
        }
        else if ("donothing_enable".equals(key)) {
            this.updateStatus("1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the days and deduction columns are checked. A change to any other field falls
        // through and marks the form valid again.
        if ("outdatenum".equals(propName) || "subscore".equals(propName)) {
            // change影响行
            ChangeData[] changeSet = e.getChangeSet();
            int curIndex = changeSet[0].getRowIndex();
            Object newVal = changeSet[0].getNewValue();

            // 检查修改的值是否存在为0情况
            if ("outdatenum".equals(propName)) {
                // A zero is treated as a cell still being filled in. The method returns without
                // checks and leaves the IS_VALID entry unchanged; checkData rejects zeros at save
                // time.
                if ((Integer)newVal == 0) return;
            }
            else {
                if (((BigDecimal) newVal).compareTo(BigDecimal.ZERO) == 0) return;
            }
            DynamicObjectCollection dynObjs = model.getEntryEntity("entryentity");

            // 检查修改的值不能重复
            if (!"subscore".equals(propName)) {
                // The edited row already holds newVal, so its own entry is stored plus one to keep
                // indexOf from matching the row itself. Example: days 3, 5, 7 with row 1 changed
                // to 7 gives the list 3, 8, 7; indexOf(7) is 2 and the tip names row 3.
                List<Integer> outDateNums = new ArrayList<>();
                for (int i = 0; i < dynObjs.size(); i++) {
                    DynamicObject dynObj = dynObjs.get(i);
                    if (i != curIndex) {
                        outDateNums.add(dynObj.getInt("outdatenum"));
                    } else {
                        // 当前行加1，避免与自身比较
                        outDateNums.add(dynObj.getInt("outdatenum") + 1);
                    }
                }
                int index = outDateNums.indexOf(newVal);
                if (index >= 0) {
                    // 天数重复了
                    model.beginInit();
                    model.setValue("outdatenum", changeSet[0].getOldValue(), curIndex);
                    model.endInit();
                    view.updateView(propName, curIndex);
                    String info = String.format(ResManager.loadKDString("第%s行已存在相同的影像未上传天数。", "CreditByImageNewFormPlugin_1", "fi-fircm-formplugin"), index + 1);
                    this.getView().showTipNotification(info);
                    this.getPageCache().put(IS_VALID, "false");
                    return;
                }
            }

            // 检查减分值是否递增（天数越大，减分值越大）
            if (!this.propertyChangedCheck(curIndex, dynObjs)) {
                model.setValue("subscore", null, curIndex);
                this.getView().showTipNotification(ResManager.loadKDString("影像未上传天数越大，设置的减分值应越大。", "CreditByImageNewFormPlugin_2", "fi-fircm-formplugin"));
                this.getPageCache().put(IS_VALID, "false");
                return;
            }
        }
        this.getPageCache().put(IS_VALID, "true");
    }

    /**
     * Checks the edited row against its neighbours by days. Its deduction must be strictly above
     * that of the row with the next smaller days, and strictly below that of the row with the next
     * larger days. Example: rows (3, 2), (5, 4), (7, 6); setting the deduction for days 5 to 7
     * fails against 6, while 5 passes.
     */
    private boolean propertyChangedCheck(int curIndex, DynamicObjectCollection dynObjs) {
        DynamicObject curRow = dynObjs.get(curIndex);
        int days = curRow.getInt("outdatenum");
        BigDecimal score = curRow.getBigDecimal("subscore");
        // A row still missing days or deduction has nothing to compare yet.
        if (days == 0 || score.compareTo(BigDecimal.ZERO) == 0) return true;

        // 按照天数升序排序后，把获取到的位置的index前后的值分别判断
        DynamicObjectCollection dynObjsCopy = (DynamicObjectCollection)dynObjs.clone();
        // 升序
        dynObjsCopy.sort((o1, o2) -> o1.getInt("outdatenum") - o2.getInt("outdatenum"));
        // The first row with equal days is taken as the edited row's place in sorted order. The
        // sort ran on the clone, not on the grid's own collection.
        int index = -1;
        for (int i = 0; i < dynObjsCopy.size(); i++) {
            DynamicObject dynObj = dynObjsCopy.get(i);
            if (days == dynObj.getInt("outdatenum")) {
                // 找到当前行的位置
                index = i;
                break;
            }
        }
        // Index 0 has no smaller-days row, so only later positions get the lower-bound check.
        if (index > 0) {
            DynamicObject lastRow = dynObjsCopy.get(index - 1);
            BigDecimal lastScore = lastRow.getBigDecimal("subscore");
            if (score.compareTo(lastScore) <= 0) {
                return false;
            }
        }
        if (index < dynObjsCopy.size() - 1) {
            DynamicObject nextRow = dynObjsCopy.get(index + 1);
            BigDecimal nextScore = nextRow.getBigDecimal("subscore");
            // A next row without a score yet is unfinished and sets no bound.
            if (nextScore.compareTo(BigDecimal.ZERO) != 0 && score.compareTo(nextScore) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the grid from storage. Existing rows are removed, and records whose status is not
     * 'D' are loaded sorted by days then deduction. Each record becomes one row carrying its
     * stored id for saveData; an empty result leaves the grid empty.
     */
    private void initFormData() {
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");

        QFilter statusFilter = new QFilter("status", "!=", 'D');
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(
                "task_creditbyimagenew",
                "id,outdatenum,subscore,enable",
                new QFilter[]{statusFilter},
                "outdatenum,subscore asc"
        );
        if (dynObjs == null || dynObjs.length == 0) return;

        model.batchCreateNewEntryRow("entryentity", dynObjs.length);
        // Values are set in init mode so loading does not trigger the propertyChanged checks;
        // updateView afterwards shows them.
        model.beginInit();
        for (int i = 0; i < dynObjs.length; i++) {
            DynamicObject dynObj = dynObjs[i];
            model.setValue("id", dynObj.get("id"), i);
            model.setValue("outdatenum", dynObj.get("outdatenum"), i);
            model.setValue("subscore", dynObj.get("subscore"), i);
            model.setValue("enable", dynObj.get("enable"), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Validates every row and joins all messages into one tip rather than stopping at the first.
     * Zero days or zero deduction counts as empty, and a deduction must lie within [0, max] from
     * the credit score range. Example with max 100: 0 reports empty, 120 reports the range, 40
     * passes.
     */
    private boolean checkData() {
        DynamicObjectCollection dynObjs = this.getModel().getEntryEntity("entryentity");
        StringBuilder info = new StringBuilder();
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        Map<String, Integer> scoreRange = service.getCreditScoreRange();
        int max = scoreRange.get("max");
        for (int i = 0; i < dynObjs.size(); i++) {
            DynamicObject dynObj = dynObjs.get(i);
            BigDecimal days = dynObj.getBigDecimal("outdatenum");
            if (days.compareTo(BigDecimal.ZERO) == 0) {
                String tempStr = String.format(ResManager.loadKDString("第%s行影像未上传天数不允许为空。", "CreditByImageNewFormPlugin_0", "fi-fircm-formplugin"), i + 1);
                info.append(tempStr);
            }

            BigDecimal subScore = dynObj.getBigDecimal("subscore");
            if (subScore.compareTo(BigDecimal.ZERO) == 0) {
                String tempStr = String.format(ResManager.loadKDString("第%s行减分不允许为空。", "CreditByImageNewFormPlugin_4", "fi-fircm-formplugin"), i + 1);
                info.append(tempStr);
            }
            else if (subScore.compareTo(BigDecimal.ZERO) < 0 || subScore.compareTo(BigDecimal.valueOf(max)) > 0) {
                String tempStr = String.format(ResManager.loadKDString("第%1$s行减分值的范围为[0, %2$s]。", "CreditByImageNewFormPlugin_5", "fi-fircm-formplugin"), i + 1, max);
                info.append(tempStr);
            }
        }
        if (info.length() > 0) {
            this.getView().showTipNotification(info.toString());
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh record per grid row and hands the whole set to replaceAll. A row with a
     * positive id keeps it, so it maps to its stored record. Every record gets the current time
     * for both timestamps, the current user as creator and modifier, and status 'C'. The returned
     * success decides whether beforeDoOperation cancels the save.
     */
    private boolean saveData() {
        DynamicObjectCollection dynObjs = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> breakRules = new ArrayList<>(8);
        String userId = RequestContext.get().getUserId();
        for (DynamicObject dynObj : dynObjs) {
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_creditbyimagenew");
            Date date =new Date();
            Long id = dynObj.getLong("id");
            if (id > 0) {
                breakRule.set("id", id);
            }
            breakRule.set("createtime", date);
            breakRule.set("modifytime", date);
            breakRule.set("creator_id", Long.valueOf(userId));
            breakRule.set("modifier_id", Long.valueOf(userId));
            breakRule.set("status", 'C');
            breakRule.set("enable", dynObj.get("enable"));
            breakRule.set("subscore", dynObj.get("subscore"));
            breakRule.set("outdatenum", dynObj.get("outdatenum"));
            breakRules.add(breakRule);
        }

        // 先删除，再更新
        OperationResult opResult = super.replaceAll("task_creditbyimagenew", breakRules.toArray(new DynamicObject[0]));
        super.afterSaveOperation(opResult, "task_creditbyimagenew_l", this.getView());
        return opResult.isSuccess();
    }

    /**
     * Only a successful status update goes on to afterUpdateStatus.
     */
    private void updateStatus(String opVal) {
        boolean isSuccess = CreditUpdateStatusUtil.updateStatus(
                this.getView(), this.getModel(), "task_creditbyimagenew",
                "entryentity", opVal
        );

        if (isSuccess) {
            super.afterUpdateStatus(opVal, "task_creditbyimagenew_l", this.getView());
        }
    }
}
