/*
 * Maintains the credit levels as one editable entry grid. afterBindData loads every non-deleted
 * level into the "creditlist" rows, and propertyChanged and afterAddRow keep each row's bounds,
 * default score and default flag consistent while the user edits. The save operation validates the
 * whole grid, then replaces the stored levels inside one transaction. The overall score range is
 * kept in the page cache as "minval"/"maxval", with "_copy" twins holding the range as last loaded
 * or saved; the score range dialog updates only the live pair, and any difference between the
 * pairs drives both the save-time warning and the prompt on close. After a successful save, credit
 * files are re-graded against the new levels and the deduction rule texts are rebuilt from the
 * current level names.
 */
package kd.fi.fircm.formplugin.creditlevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditChangeRuleServiceFactory;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.task.util.FircmLicenseUtil;

/**
 * Form plugin for the credit level page; it listens to the "toolbarap" toolbar and does its work
 * for the donothing_* operations that toolbar triggers.
 */
public class CreditLevelListPlugin extends AbstractFormPlugin implements ItemClickListener {
    private final static Log log = LogFactory.getLog(CreditLevelListPlugin.class);

    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs the group license check against the open event before the page is shown.
        FircmLicenseUtil.checkGroupLicense(e);
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the "toolbarap" toolbar.
        this.addItemClickListeners("toolbarap");
    }

    //初始化常用数据
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the grid from the database every time data is bound, which also resets the
        // cached score range.
        initFormData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key =  e.getOperateKey();
        // The toolbar operations are no-ops on the server side, so the real work is dispatched
        // here by operate key.
        if ("donothing_save".equals(key)) {
            IDataModel model = this.getModel();

            // checkData shows its own message on failure, so returning silently is enough here.
            boolean check=checkData(model);
            if(!check) {
                return;
            }
            // Only a changed score range combined with existing credit files needs confirmation;
            // the answer returns to confirmCallBack as "scorerangechange", which then calls
            // saveData. In every other case the save runs at once.
            if (isChangedScoreRange() && isExistCreditFiles()){
                ConfirmCallBackListener call = new ConfirmCallBackListener("scorerangechange");
                String info = ResManager.loadKDString("信用分数范围将改变，需要到信用档案进行初始化操作才能正常使用，是否继续？",
                        "CreditLevelListPlugin_19", "fi-fircm-formplugin", new Object[0]);
                this.getView().showConfirm(info, MessageBoxOptions.YesNo,call);
            } else {
                this.saveData(model);
            }
        }else if("donothing_deleteline".equals(key)){
            showDeleteConfirm();
        }else if ("donothing_scorerange".equals(key)){
            setScoreRange();
        }
    }

    /**
     * 初始化信用等级列表
     */
    private void initFormData() {
        IDataModel model =this.getModel();
        // Clears the existing rows first so that rebinding never duplicates them.
        model.deleteEntryData("creditlist");
        IPageCache pageCache = this.getPageCache();

        // Levels are sorted by maxvalue descending, so row 0 holds the top level and the last row
        // the bottom level; the cached range is taken from those two rows.
        QFilter statusFilter = new QFilter("status","!=",'D');
        DynamicObject[] creditLevels=BusinessDataServiceHelper.load("task_creditlevel", "id, number, name, maxvalue, minvalue, defaultlevel, defaultvalue, describe", new QFilter[]{statusFilter},"maxvalue desc");
        int length=creditLevels.length;
        if(length!=0){
            model.batchCreateNewEntryRow("creditlist",length);
        }else {
            // With no stored levels the range defaults to [0,100]; each copy equals its live
            // value, so the range does not count as changed.
            Map<String,String> params = new HashMap<>();
            //默认分数范围为：0~100
            params.put("maxval","100");
            params.put("maxval_copy","100");
            params.put("minval","0");
            params.put("minval_copy","0");
            pageCache.put(params);
        }
        TextEdit tx = this.getControl("number");
        for (int i=0;i<length;i++){
            // beginInit/endInit wrap the assignments so that loading a row does not run the
            // propertyChanged validation on it.
            model.beginInit();
            DynamicObject dyn=creditLevels[i];
            model.setValue("number",dyn.get("number"),i);
            model.setValue("name",dyn.get("name"),i);
            model.setValue("maxvalue",dyn.get("maxvalue"),i);
            if(i==0){
                // Example: rows [80,100],[60,80],[0,60] give maxval 100 from row 0 and minval 0
                // from the last row; both the live values and their _copy twins are set, so
                // isChangedScoreRange starts out false.
                pageCache.put("maxval",String.valueOf(dyn.getInt("maxvalue")));
                pageCache.put("maxval_copy",String.valueOf(dyn.getInt("maxvalue")));
            }
            model.setValue("minvalue",dyn.get("minvalue"),i);
            if(i==length-1){
                pageCache.put("minval",String.valueOf(dyn.getInt("minvalue")));
                pageCache.put("minval_copy",String.valueOf(dyn.getInt("minvalue")));
            }
            model.setValue("defaultlevel",dyn.get("defaultlevel"),i);
            model.setValue("defaultvalue",dyn.get("defaultvalue"),i);
            model.setValue("describe",dyn.get("describe"),i);
            model.setValue("crelevid",dyn.get("id"),i);
            model.endInit();
            // Codes of stored levels are locked; only rows added later have an editable code.
            tx.setEnable("number", false, i);
            this.getView().updateView("creditlist");
        }
        // The loaded rows count as the unchanged state, so closing right after opening does not
        // prompt.
        model.setDataChanged(false);
    }

    /**
     * 值改变事件
     * 1、校验信用编号的唯一性，编辑后提示不能重复
     * 2、校验信用名称的唯一性，编辑后提示不能重复
     * 3、当编辑最小最大值的时候，要校验规则，最小要小于最大，最小值不能等于最大值
     * 4、若勾选了为默认等级的值，同其他列表的默认等级要互斥
     * 5、当编辑基础信用分数设置不合理，则通知默认最大信用分数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName =e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //获取最大值的界限
        int maxVal=Integer.parseInt(this.getPageCache().get("maxval"));
        DynamicObjectCollection dycn = model.getEntryEntity("creditlist");
        //当前行Index
        int curIndex =model.getEntryCurrentRowIndex("creditlist");

        // Only the first change is examined; its old value is what an invalid bound is reverted
        // to.
        ChangeData changeData = e.getChangeSet()[0];
        if("number".equals(propName)){
            // checkRepeat has already cleared the duplicate value by the time this tip is shown.
            if(this.checkRepeat(model,changeData,curIndex,"number")){
                view.showTipNotification(ResManager.loadKDString("信用等级编码不允许重复。", "CreditLevelListPlugin_0", "fi-fircm-formplugin", new Object[0]));
            }
        }else if("name".equals(propName)){
            if(this.checkRepeat(model,changeData,curIndex,"name")){
                view.showTipNotification(ResManager.loadKDString("信用等级名称不允许重复。", "CreditLevelListPlugin_1", "fi-fircm-formplugin", new Object[0]));
            }
        }else if("minvalue".equals(propName) ||"maxvalue".equals(propName)){
            //当前行最小值
            int minValue=(Integer)model.getValue("minvalue",curIndex);
            //当前行最大值
            int maxValue=(Integer)model.getValue("maxvalue",curIndex);
            //当前行默认值
            int defValue=((BigDecimal)model.getValue("defaultvalue",curIndex)).intValue();

            // Reverts a bound that would make the row empty or inverted. An upper bound of 0 is
            // exempt, so a row whose maximum is still 0 can take a minimum first. Example: for row
            // [60,80], typing 90 as the minimum restores 60. The bounds are then re-read so the
            // default score check below sees the reverted values.
            if(minValue>=maxValue && maxValue!=0){
                //不允许最小值等于最大值，或者大于最大值，直接将最小值最大值还原
                model.setValue(propName,changeData.getOldValue(),curIndex);
                if("minvalue".equals(propName)){
                    view.showTipNotification(ResManager.loadKDString("分数下限应小于分数上限。", "CreditLevelListPlugin_2", "fi-fircm-formplugin", new Object[0]));
                }else{
                    view.showTipNotification(ResManager.loadKDString("分数上限应大于分数下限。", "CreditLevelListPlugin_3", "fi-fircm-formplugin", new Object[0]));
                }
                //还原后重新读取当前行的最小值和最大值
                minValue=(Integer)model.getValue("minvalue",curIndex);
                maxValue=(Integer)model.getValue("maxvalue",curIndex);
            }
            // A row with both bounds at 0 has no range yet, so its default score is zeroed.
            if(minValue==0 && maxValue==0){
                model.setValue("defaultvalue",BigDecimal.ZERO,curIndex);
            }else {
                //通知默认分数的合理性 默认分数>最大值或者<最小值，则改成合理的数值
                if((defValue<minValue || (defValue>=maxValue && maxValue<=maxVal))&& maxValue != 0){
                    // Pulls an out-of-range default just below the upper bound. Example: bounds
                    // [60,80], default 85, maxVal 100 gives 85 >= 80 and 80 <= 100, so the default
                    // becomes 79. A default of 50 is below 60 and also becomes 79.
                    model.setValue("defaultvalue",BigDecimal.valueOf(maxValue-1),curIndex);
                }
            }
        }else if("defaultlevel".equals(propName)){
            //默认等级仅且只能一个
            boolean defLevel =(boolean)model.getValue("defaultlevel",curIndex);
            // Checking the default flag unchecks it on every other row, so at most one row remains
            // the default; unchecking needs no work.
            if (defLevel){
                for (int i=0;i<dycn.size();i++){
                    boolean rowDefLevel=(boolean)model.getValue("defaultlevel",i);
                    if(i!=curIndex && rowDefLevel){
                        model.setValue("defaultlevel",false,i);
                    }
                }
            }
        }else if("defaultvalue".equals(propName)){
            //当前行最小值
            int curRowMin=(Integer)model.getValue("minvalue",curIndex);
            //当前行最大值
            int curRowMax=(Integer)model.getValue("maxvalue",curIndex);
            //当前行默认值
            int defValue=((BigDecimal)model.getValue("defaultvalue",curIndex)).intValue();
            // A default may equal the upper bound only on the row whose upper bound is the range
            // maximum, because on other rows that score belongs to the next level up. Example with
            // maxVal 100: row [60,80] with default 80 is reset to 79; row [80,100] keeps a default
            // of 100, and a default of 120 is reset to 100.
            if(defValue<curRowMin || (defValue>curRowMax || (defValue==curRowMax && curRowMax!=maxVal))){
                int newDefValue =curRowMax==maxVal? maxVal:curRowMax-1;
                model.setValue("defaultvalue",BigDecimal.valueOf(newDefValue),curIndex);
                view.showTipNotification(ResManager.loadKDString("默认分数不能超出该等级的分数范围", "CreditLevelListPlugin_4", "fi-fircm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 新增行时，如果是第一行则赋予分数范围的最大值；否则若上一行的最小值大于分数范围的最小值，新增行最大值等于上一行的最小值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first of the added rows is handled.
        RowDataEntity row =e.getRowDataEntities()[0];
        int rowIndex =row.getRowIndex();
        IDataModel model=this.getModel();

        // The first row starts at the top of the cached score range.
        if(rowIndex==0){
            int maxval =Integer.parseInt(this.getPageCache().get("maxval"));
            model.setValue("maxvalue",maxval,rowIndex);
        }else{
            // A later row takes the previous row's lower bound as its upper bound, so the levels
            // continue downward. Example: with range minimum 0 and previous row [60,80], the new
            // row's maximum becomes 60. If the previous row already starts at 0, the new row's
            // maximum is left unchanged.
            int minval =Integer.parseInt(this.getPageCache().get("minval"));
            int lastMinVal=(Integer)model.getValue("minvalue",rowIndex-1);
            if(lastMinVal>minval){
                model.setValue("maxvalue", lastMinVal,rowIndex);
            }
        }
    }

    /**
     * 当删除的行是已经存在到数据库的信用等级时，记录删除标记，
     * 关闭页面时据此提示数据已改变。
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        // Only the first deleted row is inspected; a non-empty crelevid marks a row loaded from
        // the database.
        String crelevid = (String)(this.getModel().getValue("crelevid", rowIndexs[0]));
        if (StringUtils.isNotEmpty(crelevid)) {
            // beforeClosed reads this flag, and a successful save removes it.
            this.getPageCache().put("isDeleteRow", "true");
        }
    }

    /**
     * 删除行选中的校验
     * 已被引用的信用等级不能删除
     */
    private  void showDeleteConfirm(){
        EntryGrid entry = this.getControl("creditlist");
        int[] selRows = entry.getSelectRows();
        if(selRows.length>0){
            // Only stored rows carry an id; new rows are skipped in the reference check.
            List<Long> selIDs =new ArrayList<Long>();
            for(int i=0;i<selRows.length;i++){
                String selID = (String)(this.getModel().getValue("crelevid",selRows[i]));
                if(StringUtils.isNotEmpty(selID)){
                    selIDs.add(Long.valueOf(selID));
                }
            }
            // A single referenced level blocks the whole delete.
            if(this.checkReference(selIDs)){
                this.getView().showTipNotification(ResManager.loadKDString("该信用等级已被引用，不允许删除。", "CreditLevelListPlugin_5", "fi-fircm-formplugin", new Object[0]));
                return;
            }
            // Rows are removed only when this confirmation returns to confirmCallBack as
            // "deleterow", which reads the current selection again.
            ConfirmCallBackListener confirm = new ConfirmCallBackListener("deleterow");
            this.getView().showConfirm(ResManager.loadKDString("确定要删除吗？", "CreditLevelListPlugin_16", "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirm);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CreditLevelListPlugin_17", "fi-fircm-formplugin", new Object[0]));
        }
    }

    /**
     * 保存数据
     * 先把之前的数据做删除，然后再重新批量保存
     * @param model
     */
    private void saveData(IDataModel model){

        DynamicObjectCollection dync = model.getEntryEntity("creditlist");
        // An empty grid saves nothing; on the normal path checkData has already rejected that
        // case.
        if(dync==null|| dync.size()==0){
            return;
        }
        DynamicObject[] dAry = new DynamicObject[dync.size()];
        long userId =RequestContext.get().getCurrUserId();
        // 用于更新扣分规则中的内容
        Map<Long, String> creditLevelNameMap = new HashMap<>();
        for(int i=0;i<dync.size();i++){
            // Each row becomes a new task_creditlevel object. Rows loaded from the database keep
            // their stored id, and their id and name are collected for updateSubScoreRule.
            DynamicObject dt = BusinessDataServiceHelper.newDynamicObject("task_creditlevel");
            String id = dync.get(i).getString("crelevid");
            if(StringUtils.isNotEmpty(id)){
                dt.set("id",Long.valueOf(id));
                creditLevelNameMap.put(Long.valueOf(id), dync.get(i).getString("name"));
            }
            dt.set("number",dync.get(i).get("number"));
            dt.set("name",dync.get(i).get("name"));
            dt.set("maxvalue",dync.get(i).get("maxvalue"));
            dt.set("minvalue",dync.get(i).get("minvalue"));
            dt.set("defaultlevel",dync.get(i).get("defaultlevel"));
            dt.set("defaultvalue",dync.get(i).get("defaultvalue"));
            dt.set("describe",dync.get(i).get("describe"));
            // Every saved row gets the current time and user for both its creation and
            // modification fields, plus status C and enable 1, whatever its earlier values were.
            dt.set("createtime",new Date());
            dt.set("modifytime",new Date());
            dt.set("status","C");
            dt.set("creator", userId);
            dt.set("modifier", userId);
            dt.set("enable",'1');
            dAry[i] = dt;
        }

        OperationResult operResult = null;
        // The delete and the save run in a new transaction. An exception from either step marks
        // the transaction for rollback, logs it and reports its message, then returns before any
        // follow-up work.
        try (TXHandle txHandle = TX.requiresNew("fircm_creditlevel")) {
            try {
                //先把之前的信用等级删除，然后再重新添加
                DeleteServiceHelper.delete("task_creditlevel", null);
                operResult = OperationServiceHelper.executeOperate("save", "task_creditlevel", dAry, null);
            }catch(Throwable ex){
                txHandle.markRollback();
                log.error(" save creditlevel error:  ", ex);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("信用等级保存失败:%1$s", "CreditLevelListPlugin_8", "fi-fircm-formplugin", new Object[0]), ex.getMessage()));
                return;
            }
        }

        // A save that fails without an exception shows the operation's message and skips every
        // follow-up. On success, the steps below run in order after the transaction has closed:
        // reset the cache baseline, re-grade credit files, ensure the score change limit exists,
        // then rebuild the deduction rule texts.
        if(operResult.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CreditLevelListPlugin_6", "fi-fircm-formplugin", new Object[0]));
            // 跟新页面
            this.getView().updateView();
            // The saved range and rows are now the loaded state, so closing asks nothing.
            this.getPageCache().put("maxval_copy", this.getPageCache().get("maxval"));
            this.getPageCache().put("minval_copy", this.getPageCache().get("minval"));
            this.getPageCache().remove("isDeleteRow");
            this.getModel().setDataChanged(false);

            // 根据信用分数更新信用档案中的信用等级字段
            this.updateLevelOfCreditFiles();

            // 检验扣分规则是否为空,为空则初始化
            CreditChangeRuleServiceFactory.newInstance().initScoreChangedLimitIfNotExist();

            // 更新扣分规则中的内容
            updateSubScoreRule(creditLevelNameMap);
        }else{
            this.getView().showTipNotification(operResult.getMessage());
        }

    }

    /**
     * 更新扣分规则的内容
     * @param creditLevelNameMap
     */
    private void updateSubScoreRule(Map<Long, String> creditLevelNameMap) {
        // Selects non-deleted deduction rules with flag 1 whose target level is one of the stored
        // levels just saved; rows added in this save had no id and are not in the map.
        QFilter flagFilters = new QFilter("flag", "=", '1');
        QFilter statusFilters = new QFilter("status", "!=", 'D');
        QFilter levelFilters = new QFilter("sublevel.id", "in", creditLevelNameMap.keySet());
        String selectField = "sublevel.id, subscorestr";
        DynamicObject[] subScoreRules = BusinessDataServiceHelper.load("fircm_subscorerule", selectField,
                new QFilter[]{statusFilters, levelFilters, flagFilters});

        if (subScoreRules == null || subScoreRules.length == 0) {
            return;
        }

        for (int i = 0; i< subScoreRules.length; i++) {
            DynamicObject subScoreRule = subScoreRules[i];
            // Each rule's text is the localized "减分至 %s" template filled with the current name of
            // its level.
            String creditLevelName = creditLevelNameMap.get(subScoreRule.getLong("sublevel.id"));
            String subScoreStr = String.format(ResManager
                    .loadKDString("减分至 %s", "SubScoreRuleEditPlugin_1", "fi-fircm-formplugin", new Object[0]), creditLevelName);
            subScoreRule.set("subscorestr", subScoreStr);
        }

        // All the changed rules are written back in one update call.
        SaveServiceHelper.update(subScoreRules);
    }

    /**
     * 保存前的数据校验
     * @param model
     * @return
     */
    private boolean checkData(IDataModel model){
        DynamicObjectCollection dync = model.getEntryEntity("creditlist");
        if(dync==null|| dync.size()==0){
            // An empty grid fails without any message.
            return false;
        }
        StringBuilder errMsg =new StringBuilder();
        boolean defLevelFlag =false;// 是否存在默认等级
        for(int i=0;i<dync.size();i++){
            // Rows are checked in order, and the first row missing its code or name stops
            // validation. When both are missing, one combined message is shown; otherwise the
            // message names the missing field. Row numbers are counted from 1.
            String number = dync.get(i).getString("number");
            String name = dync.get(i).getString("name");
            // 为空的校验
            if (StringUtils.isEmpty(number) && StringUtils.isEmpty(name)) {
                errMsg.append(String.format(ResManager.loadKDString("请填写第%s行信用等级编码、信用等级名称。", "CreditLevelListPlugin_11", "fi-fircm-formplugin", new Object[0]), i + 1));
                this.getView().showTipNotification(errMsg.toString());
                return false;
            }
            //信用等级编码校验
            if (StringUtils.isEmpty(number)) {
                errMsg.append(String.format(ResManager.loadKDString("请填写第%s行信用等级编码。", "CreditLevelListPlugin_22", "fi-fircm-formplugin", new Object[0]), i + 1));
            }
            //信用等级名称校验
            if (StringUtils.isEmpty(name)) {
                errMsg.append(String.format(ResManager.loadKDString("请填写第%s行信用等级名称。", "CreditLevelListPlugin_23", "fi-fircm-formplugin", new Object[0]), i + 1));
            }
            if (errMsg.length() >0){
                this.getView().showTipNotification(errMsg.toString());
                return false;
            }
            //默认等级校验
            if(dync.get(i).getBoolean("defaultlevel")){
                defLevelFlag=true;
            }
        }

        //校验信用分数的连续性
        boolean isPass = this.checkContinuity(model);
        // Continuity is checked only after every row has a code and name, and the default-level
        // rule only after continuity passes, so the user sees one problem at a time.
        if (!isPass) {
            return false;
        } else {
            if (!defLevelFlag){
                this.getView().showTipNotification(ResManager.loadKDString("请指定一个默认等级。", "CreditLevelListPlugin_12", "fi-fircm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验信用分数的连续性
     * @param model
     * @return
     */
    private boolean checkContinuity(IDataModel model) {
        DynamicObjectCollection levels = model.getEntryEntity("creditlist");
        // Rows are checked against the bounds in the page cache, so a range just changed in the
        // score range dialog is the one that applies. The array that follows has one slot per
        // integer score; for example, range [0,100] gives 101 slots.
        int minVal=Integer.parseInt(this.getPageCache().get("minval"));
        int maxVal=Integer.parseInt(this.getPageCache().get("maxval"));
        // 存储每个信用分数是否被使用 0:未使用；1：使用过 下标代表信用分数-minVal
        int[] scoreInterval = new int[maxVal-minVal+1];
        int size = levels.size();
        for (int j = 0; j < size; ++j) {
            //每行的分数区间首尾值
            int levelMin = (Integer)model.getValue("minvalue",j);
            int levelMax = (Integer)model.getValue("maxvalue",j);
            // Each row's lower bound must be strictly below its upper bound.
            if (levelMin >= levelMax) {
                String info = String.format(ResManager.loadKDString("第%s行分数下限应小于分数上限；","CreditLevelListPlugin_21","fi-fircm-formplugin", new Object[0]), j + 1);
                this.getView().showTipNotification(info);
                return false;
            }
            //信用分数范围[minVal, maxVal]
            if (levelMin < minVal || levelMax > maxVal) {
                String info = String.format(ResManager.loadKDString("第%1$s行信用等级设置的分数范围应在[%2$s,%3$s]内。", "CreditLevelListPlugin_20", "fi-fircm-formplugin", new Object[0]), j + 1, minVal, maxVal);
                this.getView().showTipNotification(info);
                return false;
            }

            // Upper bounds are exclusive except for the row that reaches the range maximum.
            // Example for [0,100]: rows [80,100],[60,80],[0,60] mark 80..100, 60..79 and 0..59,
            // filling all 101 slots. Row order does not matter.
            if (levelMax < maxVal) {
                //除去最高等级，其他等级的最大值不计入本等级，与上一等级的最小值重合
                levelMax--;
            }
            for (int i = levelMin; i <= levelMax; i++) {//校验每个分数对应的只有一个信用等级
                // An already-marked slot means two rows share a score; for example, [50,70] and
                // [60,80] collide at 60.
                if (scoreInterval[i-minVal] > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("各信用等级的分数范围不能重叠。", "CreditLevelListPlugin_13", "fi-fircm-formplugin", new Object[0]));
                    return false;
                }
                scoreInterval[i-minVal] = 1;
            }
        }

        // Any unmarked slot is a gap; for example, rows [80,100] and [0,60] leave 60..79
        // uncovered.
        for (int i = 0; i <=maxVal-minVal; ++i) {
            if (scoreInterval[i] == 0) {
                String info = String.format(ResManager.loadKDString("当前信用分数范围是[%1$s,%2$s]，各信用等级的分数范围必须连续。", "CreditLevelListPlugin_18", "fi-fircm-formplugin", new Object[0]), minVal, maxVal);
                this.getView().showTipNotification(info);
                return false;
            }
        }
        return true;
    }

    /**
     * 对编码和名称编辑时候检查重复，重复时清空当前行的值
     * @param model
     * @param changeData 变更数据
     * @param curIndex 当前行的index
     * @param fieldName 要校验的字段名称
     * @return
     */
    private boolean checkRepeat(IDataModel model,ChangeData changeData,int curIndex,String fieldName){
        DynamicObjectCollection dync = model.getEntryEntity("creditlist");
        // Names are localized values, so their current-locale text is compared; codes are plain
        // strings.
        String newValue = "name".equals(fieldName) ? ((OrmLocaleValue)model.getValue(fieldName,curIndex)).getLocaleValue() : (String)model.getValue(fieldName,curIndex);
        // An empty value is never a duplicate, which also covers the null written back below.
        if (StringUtils.isEmpty(newValue)) {
            return false;
        }
        for(int i=0;i<dync.size();i++){
            String value = "name".equals(fieldName) ? dync.get(i).getLocaleString(fieldName).getLocaleValue() : dync.get(i).getString(fieldName);
            // The edited value is trimmed and compared with each other row's stored value. The
            // first match clears the edited field and returns true, so propertyChanged shows the
            // tip.
            if(i!=curIndex && newValue.trim().equals(value)){
                model.setValue(fieldName,null,curIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验信用等级是否被权益设置，信用评估规则、信用额度设置引用了
     * @param selIDs
     * @return
     */
    private boolean checkReference(List<Long> selIDs) {
        // With no stored ids, nothing can be referenced.
        if (selIDs.size() == 0) {
            return false;
        }

        // The flag filter applies only to the evaluation rule and credit limit lookups; the other
        // two lookups match any record.
        QFilter flagFil = new QFilter("flag", "=", '1');

        // 信用评估规则
        QFilter commonRuleFil = new QFilter("levelstart", "in", selIDs)
                .or(new QFilter("levelend", "in", selIDs));
        boolean usedByCommonRule = QueryServiceHelper
                .exists("task_credit_commonrule", new QFilter[]{flagFil, commonRuleFil});

        // 信用额度
        QFilter withdrawalFil = new QFilter("sublevel", "in", selIDs);
        boolean usedByWithdrawal = QueryServiceHelper
                .exists("task_creditbywithdrawal", new QFilter[]{flagFil, withdrawalFil});

        // 信用评估
        QFilter creditAppFil = new QFilter("creditlevel", "in", selIDs);
        boolean usedByCreditApp = QueryServiceHelper.exists("task_creditappwaittime", new QFilter[]{creditAppFil});

        // 权益中心
        QFilter creditEquity = new QFilter("entryentity.equitylevel", "in", selIDs);
        boolean usedByEquity = QueryServiceHelper.exists("my_creditsetting", new QFilter[]{creditEquity});

        // All four existence queries run before their results are combined.
        return usedByCommonRule || usedByWithdrawal || usedByCreditApp || usedByEquity;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A changed score range counts as unsaved data on its own, even when no row was edited.
        if(isChangedScoreRange()){
            this.getModel().setDataChanged(true);
        }
        boolean isChanged = this.getModel().getDataChanged();
        String isDelRow = this.getPageCache().get("isDeleteRow");
        if (isChanged || isDelRow != null) {
            String flag = this.getPageCache().get("flag");
            // Flag 1 is set once the user has confirmed leaving; the close that follows then
            // passes through without another prompt.
            if(flag==null || !"1".equals(flag)){
                ConfirmCallBackListener close = new ConfirmCallBackListener("exit");
                this.getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续退出？", "CreditLevelListPlugin_15", "fi-fircm-formplugin", new Object[0]), MessageBoxOptions.YesNo,close);
                // Closing is cancelled until the "exit" confirmation answers Yes.
                e.setCancel(true);
            }
        }

    }

    /**
     * 处理退出、删除行和分数范围变更的确认结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if("exit".equals(callBackId)){
            if (event.getResult() == MessageBoxResult.Yes){
                // The flag is set before closing so that beforeClosed lets this close through.
                this.getPageCache().put("flag","1");
                this.getView().close();
            }
        }else if("deleterow".equals(callBackId)){
            if (event.getResult() == MessageBoxResult.Yes){
                // The selection is read again at confirmation time rather than carried over from
                // showDeleteConfirm.
                EntryGrid entry = this.getControl("creditlist");
                int[] selRows = entry.getSelectRows();
                this.getModel().deleteEntryRows("creditlist",selRows);
            }
        }else if("scorerangechange".equals(callBackId)){
            if (event.getResult() == MessageBoxResult.Yes){
                // The save runs without re-running checkData, which already passed before the
                // confirmation was shown.
                this.saveData(this.getModel());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        // Without returned data, the cached range stays as it was.
        if(returnData==null){
            return;
        }
        if("scorerange".equals(event.getActionId())){
            // 修改界面上的上下限
            this.getPageCache().put("maxval",returnData.get("maxval"));
            this.getPageCache().put("minval",returnData.get("minval"));
        }
    }

    private void setScoreRange() {
        // Opens the score range form modally with the current bounds as custom parameters; its
        // result comes back to closedCallBack under the action id "scorerange".
        FormShowParameter show = new FormShowParameter();
        show.setFormId("task_creditscorerange");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("minval", this.getPageCache().get("minval"));
        show.setCustomParam("maxval", this.getPageCache().get("maxval"));
        CloseCallBack close = new CloseCallBack(this,"scorerange");
        show.setCloseCallBack(close);
        this.getView().showForm(show);
    }

    /**
     * 判断分数范围是否有更改
     * @return
     */
    private boolean isChangedScoreRange(){
        IPageCache pageCache =this.getPageCache();
        // Compares the live range with the range last loaded or saved; for example, live [0,120]
        // against copy [0,100] counts as a change.
        int minval =Integer.parseInt(pageCache.get("minval"));
        int maxval =Integer.parseInt(pageCache.get("maxval"));
        int minval_copy =Integer.parseInt(pageCache.get("minval_copy"));
        int maxval_copy =Integer.parseInt(pageCache.get("maxval_copy"));
        if(minval==minval_copy && maxval==maxval_copy){
            return false;
        }
        return true;
    }

    /**
     * True when at least one non-deleted credit file exists; only then does a range change need
     * the re-initialisation warning.
     */
    private boolean isExistCreditFiles() {
        QFilter statusFilter = new QFilter("status","!=",'D');
        return QueryServiceHelper.exists("task_creditfiles", new QFilter[]{statusFilter});
    }

    /**
     * 根据信用分值批量更新信用档案中的信用等级
     */
    private void updateLevelOfCreditFiles() {
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();

        // The query key is the class object's string form followed by the method name.
        String algoKey = CreditLevelListPlugin.class + ".updateCreditFilesLevel()";
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        // 获取信用档案的信用评分
        DataSet creditFiles = QueryServiceHelper.queryDataSet(algoKey, "task_creditfiles", "id,creditlevel,creditvalue",
                new QFilter[]{statusFilter}, null);

        try {
            String sql = "update t_tk_creditfiles set fcreditlevel=? where fid=?";
            List<Object[]> params = new ArrayList<Object[]>();
            // For each non-deleted file, reads its current level and score and asks the level
            // service which level that score now falls in.
            for (Row row : creditFiles) {
                long id = row.getLong("id");
                long levelId = row.getLong("creditlevel");
                BigDecimal score = row.getBigDecimal("creditvalue");
                // 获取根据此信用评分获得的信用等级
                DynamicObject creditLevel = service.getCreditLevel(score);
                // 当修改信用分值范围后，如果原信用分值没有对应到新的信用等级时，返回的是null，不更新
                if (creditLevel == null) {
                    continue;
                }
                // 对比这两个信用等级是否一致，不一致则需要修改
                if (levelId != creditLevel.getLong("id")) {
                    // Only files whose level actually changes are queued, as (new level id, file
                    // id) pairs matching the two placeholders of the update statement.
                    Object[] param = {creditLevel.getLong("id"), id};
                    params.add(param);
                }
                // 到达1000之后进行批量修改
                if (params.size() == 1000) {
                    // Every 1000 queued updates are flushed, which keeps each batch bounded; any
                    // remainder is written after the loop.
                    DB.executeBatch(DBRoute.of("fi"), sql, params);
                    // 清空
                    params.clear();
                }
            }
            // 处理剩余的部分
            if (params.size() > 0) {
                DB.executeBatch(DBRoute.of("fi"), sql, params);
            }
        } finally {
            // The data set is closed even when a batch update throws.
            if (creditFiles != null) {
                creditFiles.close();
            }
        }
    }
}
