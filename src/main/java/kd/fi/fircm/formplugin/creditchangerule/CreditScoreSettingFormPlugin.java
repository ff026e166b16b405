/*
 * Runs a dialog that edits either a credit add-score setting or a default deduction setting,
 * chosen by the custom parameter frompage ("add" or "sub"). Each mode offers a fixed score or a
 * credit level, picked by a pair of checkboxes. setCheckBox keeps each pair opposite and enables
 * only the matching inputs. The start and end level pickers are filtered against each other by
 * maxvalue. On OK the inputs are validated for the active mode and passed back to the parent as a
 * map before the dialog closes.
 */
package kd.fi.fircm.formplugin.creditchangerule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

// 加分设置，和默认减分设置
public class CreditScoreSettingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Checkbox keys in two exclusive pairs. The first two pick a fixed add-score or an add-level
     * range; the last two pick a fixed deduction or a deduction level.
     */
    public final static String checkBoxScore = "checkbox_add";
    public final static String checkBoxLevel = "checkbox_add2";
    public final static String checkBoxSubScore = "checkbox_sub";
    public final static String checkBoxSubLevel = "checkbox_sub2";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

        // All three level pickers share beforeF7Select. It sets filters for the first two and an
        // empty filter list for levelend_sub.
        BasedataEdit start = this.getControl("levelstart");
        BasedataEdit end = this.getControl("levelend");
        BasedataEdit sub = this.getControl("levelend_sub");
        start.addBeforeF7SelectListener(this);
        end.addBeforeF7SelectListener(this);
        sub.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Values from the parent are copied into the fields first; then the checkbox and
        // enablement are set from flag.
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = showParam.getCustomParams();
        String fromPage = (String) paramMap.get("frompage");
        // The parent must pass flag as a Boolean, since unboxing fails if it is absent. False
        // starts the dialog with the fixed-score checkbox checked, and true with the level
        // checkbox checked.
        boolean flag = (Boolean) paramMap.get("flag");
        if ("add".equals(fromPage)) {
            view.setFormTitle(new LocaleString(ResManager.loadKDString("信用加分设置", "CreditScoreSettingFormPlugin_5", "fi-fircm-formplugin")));
            model.setValue("addscore", paramMap.get("addscore"));
            model.setValue("levelstart", paramMap.get("levelstart"));
            model.setValue("levelend", paramMap.get("levelend"));
            if (!flag) {
                model.setValue(CreditScoreSettingFormPlugin.checkBoxScore, Boolean.TRUE);
                view.setEnable(Boolean.FALSE, "levelstart", "levelend");
            }
            else {
                model.setValue(CreditScoreSettingFormPlugin.checkBoxLevel, Boolean.TRUE);
                view.setEnable(Boolean.FALSE, "addscore");
            }
            // The containers of the deduction inputs are hidden in add mode.
            view.setVisible(Boolean.FALSE, "subscoreflex", "subscoreflex2");
        }
        else if ("sub".equals(fromPage)) {
            view.setFormTitle(new LocaleString(ResManager.loadKDString("信用扣分设置", "CreditScoreSettingFormPlugin_6", "fi-fircm-formplugin")));
            model.setValue("subscore", paramMap.get("subscore"));
            model.setValue("levelend_sub", paramMap.get("sublevel"));
            if (!flag) {
                model.setValue(CreditScoreSettingFormPlugin.checkBoxSubScore, Boolean.TRUE);
                view.setEnable(Boolean.FALSE, "levelend_sub");
            }
            else {
                model.setValue(CreditScoreSettingFormPlugin.checkBoxSubLevel, Boolean.TRUE);
                view.setEnable(Boolean.FALSE, "subscore");
            }
            view.setVisible(Boolean.FALSE, "addscoreflex", "addscoreflex2");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IDataModel model = this.getModel();

            // 确定按钮
            FormShowParameter showParam = this.getView().getFormShowParameter();
            // With any frompage other than add or sub, an empty map is returned and the dialog
            // still closes.
            String fromPage = (String) showParam.getCustomParam("frompage");
            Map<String, Object> dataMap = new HashMap<>();
            if ("add".equals(fromPage)) {
                // 加分设置保存
                boolean checkResult = this.checkData_Add(model, (Boolean)model.getValue(CreditScoreSettingFormPlugin.checkBoxScore));
                // A failed check leaves the dialog open; the check has already shown its tip.
                if (!checkResult) return;
                dataMap.put("addscore", model.getValue("addscore"));
                dataMap.put("levelstart", model.getValue("levelstart"));
                dataMap.put("levelend", model.getValue("levelend"));
                // 恢复互斥框状态
                dataMap.put("flag", model.getValue(CreditScoreSettingFormPlugin.checkBoxScore));
            }
            else if ("sub".equals(fromPage)) {
                // 默认扣分设置保存
                boolean checkResult = this.checkData_Sub(model, (Boolean)model.getValue(CreditScoreSettingFormPlugin.checkBoxSubScore));
                if (!checkResult) return;
                dataMap.put("subscore", model.getValue("subscore"));
                // Returned keys mirror the parameters the dialog was opened with, so the level
                // comes back under sublevel rather than levelend_sub.
                dataMap.put("sublevel", model.getValue("levelend_sub"));
                // 恢复互斥框状态
                dataMap.put("flag", model.getValue(CreditScoreSettingFormPlugin.checkBoxSubScore));
            }
            this.getView().returnDataToParent(dataMap);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 监听change事件
        IDataEntityProperty prop = e.getProperty();
        String name = prop.getName();
        // Only the first change-set entry is read. For the four checkboxes, its new value is cast
        // to boolean.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 互斥框切换
        if (CreditScoreSettingFormPlugin.checkBoxScore.equals(name) || CreditScoreSettingFormPlugin.checkBoxLevel.equals(name)
                || CreditScoreSettingFormPlugin.checkBoxSubScore.equals(name) || CreditScoreSettingFormPlugin.checkBoxSubLevel.equals(name)) {
            this.setCheckBox(model, view, name, (boolean)newValue);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Narrows the credit level list by maxvalue against the level picked in the opposite
        // field. Example: with an end level of maxvalue 80, the start picker lists only levels
        // whose maxvalue is below 80. If the opposite field is empty, or the picker is
        // levelend_sub, the filter list stays empty and is set as it is.
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        List<QFilter> qFilters = new ArrayList<>();
        // 设置信用等级过滤，起始等级小于end等级，end等级大于start等级
        if ("levelstart".equals(key)) {
            DynamicObject level = (DynamicObject) this.getModel().getValue("levelend");
            if (level != null) {
                QFilter filter = new QFilter("maxvalue", "<", level.get("maxvalue"));
                qFilters.add(filter);
            }
        }
        else if ("levelend".equals(key)) {
            DynamicObject level = (DynamicObject) this.getModel().getValue("levelstart");
            if (level != null) {
                QFilter filter = new QFilter("maxvalue", ">", level.get("maxvalue"));
                qFilters.add(filter);
            }
        }
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        showParam.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Keeps each pair of checkboxes exclusive: the partner gets the opposite value and the inputs
     * are enabled to match. Example: checking checkbox_add clears checkbox_add2, enables addscore
     * and disables both level fields; unchecking it does the reverse. Callers pass only the four
     * checkbox keys, since any other name leaves partnerCheckBox null.
     */
    private void setCheckBox(IDataModel model, IFormView view, String checkBoxName, boolean newValue) {
        String partnerCheckBox = null;
        // 设置互斥的checkbox选项
        model.beginInit();
        if (CreditScoreSettingFormPlugin.checkBoxScore.equals(checkBoxName)) {
            partnerCheckBox = CreditScoreSettingFormPlugin.checkBoxLevel;

            // 选中时启用加分值，禁用加分等级范围
            view.setEnable(!newValue, "levelstart", "levelend");
            view.setEnable(newValue, "addscore");
        }
        else if (CreditScoreSettingFormPlugin.checkBoxLevel.equals(checkBoxName)) {
            partnerCheckBox = CreditScoreSettingFormPlugin.checkBoxScore;

            // 选中时启用加分等级范围，禁用加分值
            view.setEnable(newValue, "levelstart", "levelend");
            view.setEnable(!newValue, "addscore");
        }
        else if (CreditScoreSettingFormPlugin.checkBoxSubScore.equals(checkBoxName)) {
            partnerCheckBox = CreditScoreSettingFormPlugin.checkBoxSubLevel;

            // 默认扣分 选中时启用扣分值，禁用扣分等级
            view.setEnable(!newValue, "levelend_sub");
            view.setEnable(newValue, "subscore");
        }
        else if (CreditScoreSettingFormPlugin.checkBoxSubLevel.equals(checkBoxName)) {
            partnerCheckBox = CreditScoreSettingFormPlugin.checkBoxSubScore;

            // 默认扣分 选中时启用扣分等级，禁用扣分值
            view.setEnable(newValue, "levelend_sub");
            view.setEnable(!newValue, "subscore");
        }
        model.setValue(partnerCheckBox, !newValue);
        model.endInit();
        view.updateView(partnerCheckBox);
    }

    /**
     * Validates add mode. With the fixed-score box checked, zero counts as empty and the score
     * must lie within [0, max] from the credit score range. With the box unchecked, both start and
     * end levels are required. Example with max 100: 0 reports empty, 150 reports the range, 30
     * passes. Each failure shows one tip and returns false.
     */
    private boolean checkData_Add(IDataModel model, boolean checkBoxScoreVal) {
        // 数据有效性验证
        // 信用分最大值从信用等级服务获取
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        Map<String, Integer> scoreRange = service.getCreditScoreRange();
        int max = scoreRange.get("max");
        if (checkBoxScoreVal) {
            BigDecimal addScore = (BigDecimal)model.getValue("addscore");
            if (addScore.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("加分值不允许为空。", "CreditScoreSettingFormPlugin_0", "fi-fircm-formplugin"));
                return false;
            }
            else if (addScore.compareTo(BigDecimal.ZERO) < 0 || addScore.compareTo(BigDecimal.valueOf(max)) > 0) {
                String info = String.format(ResManager.loadKDString("加分值的范围为[0, %s]。", "CreditScoreSettingFormPlugin_1", "fi-fircm-formplugin"), max);
                this.getView().showTipNotification(info);
                return false;
            }
        }
        else {
            if (model.getValue("levelstart") == null || model.getValue("levelend") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("信用等级不允许为空。", "CreditScoreSettingFormPlugin_2", "fi-fircm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Validates deduction mode like checkData_Add, but a fixed deduction is only range-checked, so
     * zero passes. In level mode only the end level is required.
     */
    private boolean checkData_Sub(IDataModel model, boolean checkBoxScoreVal) {
        // 数据有效性验证
        // 信用分最大值从信用等级服务获取
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        Map<String, Integer> scoreRange = service.getCreditScoreRange();
        int max = scoreRange.get("max");
        if (checkBoxScoreVal) {
            BigDecimal subScore = (BigDecimal)model.getValue("subscore");
            if (subScore.compareTo(BigDecimal.ZERO) < 0 || subScore.compareTo(BigDecimal.valueOf(max)) > 0) {
                String info = String.format(ResManager.loadKDString("减分值的范围为[0, %s]。", "CreditScoreSettingFormPlugin_4", "fi-fircm-formplugin"), max);
                this.getView().showTipNotification(info);
                return false;
            }
        }
        else {
            if (model.getValue("levelend_sub") == null ) {
                this.getView().showTipNotification(ResManager.loadKDString("信用等级不允许为空。", "CreditScoreSettingFormPlugin_2", "fi-fircm-formplugin"));
                return false;
            }
        }
        return true;
    }
}
