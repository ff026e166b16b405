/*
 * Shows the current user's credit score on a half-circle gauge, names the level the user can reach
 * next, and opens an equity description form when that level label is clicked. afterCreateNewData
 * looks up the user's credit file and the enabled credit setting of the file's company, then
 * stores what it needs as strings in the page cache. afterBindData reads those entries back, fills
 * the level and score labels, caches the level being shown under levelLabName and levelLabNumber,
 * and draws the gauge through initDashboard. click relies on those later entries, so it works as
 * intended only after data has been bound.
 */
package kd.fi.fircm.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.GaugeSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

public class MyCreditScoreDisplayPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Panel hidden in afterBindData when no score was cached, which happens when the user has no
     * credit file.
     */
    private static final String KEY_SCOREANDRIGHT = "flexpanelap_display";
    private static final String KEY_LEVEL = "labelap_level";
    private static final String KEY_SCORE = "labelap_score";
    private static final String GAUGECHARTAP = "gaugechartap";
    /**
     * Page cache keys: their values are written in afterCreateNewData and parsed back in
     * afterBindData, because the page cache holds strings only.
     */
    private static final String CACHEKEY_CURSCORE = "curScore";
    private static final String CACHEKEY_CURLEVELNAME = "curLevelName";
    private static final String CACHEKEY_CURLEVELNO =  "curLevelNumber";
    private static final String CACHEKEY_CURLEVELMAXVALUE =  "curLevelMaxValue";
    private static final String EQUITY_REMARK = "equity_remark";

    @Override
    public void afterCreateNewData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject creditFile = CreditServiceHelper.queryCreditFileByBillInfo(currUserId);
        if (creditFile != null) {
            BigDecimal curScore = creditFile.getBigDecimal("creditvalue");
            DynamicObject curLevel = creditFile.getDynamicObject("creditlevel");
            String curLevelName = curLevel.getString("name");
            String curLevelNumber = curLevel.getString("number");
            BigDecimal curLevelMaxValue = curLevel.getBigDecimal("maxvalue");
            // BigDecimal.toString output, even in exponent form, is accepted by the BigDecimal
            // string constructor used in afterBindData, so the score survives the round trip
            // through the cache.
            this.getPageCache().put(CACHEKEY_CURSCORE, curScore.toString());
            this.getPageCache().put(CACHEKEY_CURLEVELNAME, curLevelName);
            this.getPageCache().put(CACHEKEY_CURLEVELNO, curLevelNumber);
            this.getPageCache().put(CACHEKEY_CURLEVELMAXVALUE, curLevelMaxValue.toString());
            // 信用档案所属公司可用的我的信用配置：等级编码 -> 权益说明
            DynamicObject setting = BusinessDataServiceHelper.loadSingle("my_creditsetting", "entryentity", new QFilter[]{
                    new QFilter("createorg", "=", creditFile.getLong("company.id")), new QFilter("enable", "=", "1")});
            // With no matching setting, no mainOrgCreditSetting entry is written, and click then
            // reports that no level equities are configured.
            if (setting != null) {
                Map<String, List<String>> equityRemarkMap = new HashMap<>();
                // Groups remark rows by level number, so two rows for the same level give one key
                // whose list holds both remarks in row order.
                for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                    equityRemarkMap.computeIfAbsent(row.getString("equitylevel.number"), k -> new ArrayList<>()).add(row.getString("equityremark"));
                }
                // click only checks that this JSON exists; the equity form gets the level number,
                // not this map.
                this.getPageCache().put("mainOrgCreditSetting", SerializationUtils.toJsonString(equityRemarkMap));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        String curScoreStr = this.getPageCache().get(CACHEKEY_CURSCORE);
        // Null here means afterCreateNewData found no credit file, so none of the other cache keys
        // were written either.
        if (curScoreStr == null) {
            view.showTipNotification(ResManager.loadKDString("未配置信用等级，请联系管理员。", "MyCreditScoreDisplayPlugin_0", "fi-fircm-formplugin"));
            view.setVisible(false, KEY_SCOREANDRIGHT);
            return;
        }
        BigDecimal curScore = new BigDecimal(curScoreStr);
        // Integer "min" and "max" of the score range, used both to detect the top level and as the
        // gauge bounds.
        Map<String, Integer> scoreRange = service.getCreditScoreRange();
        //查询当前等级的上一级
        BigDecimal curLevelMaxValue = new BigDecimal(this.getPageCache().get(CACHEKEY_CURLEVELMAXVALUE));
        Label levelLab = getControl(KEY_LEVEL);
        Label scoreLab = getControl(KEY_SCORE);

        Map<String,String> nextLevelMap = new HashMap<>(2);
        // compareTo ignores scale, so a level max of 100.00 matches a range max of 100; the user
        // counts as being at the top level, and the current level is shown instead of a next one.
        if (curLevelMaxValue.compareTo(new BigDecimal(scoreRange.get("max"))) == 0) {
            scoreLab.setText(ResManager.loadKDString("已达到最大信用等级", "MyCreditScoreDisplayPlugin_4", "fi-fircm-formplugin"));
            nextLevelMap.put("levelLabName", this.getPageCache().get(CACHEKEY_CURLEVELNAME));
            nextLevelMap.put("levelLabNumber", this.getPageCache().get(CACHEKEY_CURLEVELNO));
            levelLab.setText(nextLevelMap.get("levelLabName"));
        } else {
            // Gap to the current level's max, rounded to one decimal and printed without trailing
            // zeros: max 80 with score 72.35 gives 7.65, then 7.7; max 80 with score 70 gives
            // 10.0, which stripTrailingZeros turns into 1E+1 and toPlainString prints as "10".
            String levelUpNeedScore = curLevelMaxValue.subtract(curScore).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            scoreLab.setText(String.format(ResManager.loadKDString("还差%s分可升级为", "MyCreditScoreDisplayPlugin_1", "fi-fircm-formplugin"),levelUpNeedScore));
            // The level returned for the current level's max value is the one displayed as the
            // next level.
            DynamicObject nextLevel = service.getCreditLevel(curLevelMaxValue);
            nextLevelMap.put("levelLabName", nextLevel.getString("name"));
            nextLevelMap.put("levelLabNumber", nextLevel.getString("number"));
            levelLab.setText(nextLevelMap.get("levelLabName"));
        }
        // Puts each map entry under its own key; click reads them for the equity form caption and
        // its level number parameter.
        this.getPageCache().put(nextLevelMap);

        //渲染仪表盘
        initDashboard(curScore, this.getPageCache().get(CACHEKEY_CURLEVELNAME),scoreRange);
    }

    //region registerListener
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the level label is registered, and click acts on that key alone.
        addClickListeners(KEY_LEVEL);
    }
    //endregion

    //region click
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String clickKey = c.getKey();
        IFormView view = this.getView();
        if (KEY_LEVEL.equalsIgnoreCase(clickKey)) {
            // Missing when the company has no enabled setting or the user has no credit file.
            if (this.getPageCache().get("mainOrgCreditSetting") == null) {
                view.showTipNotification(ResManager.loadKDString("未配置信用等级权益，请联系管理员。", "MyCreditScoreDisplayPlugin_3", "fi-fircm-formplugin"));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(EQUITY_REMARK);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s的权益","MyCreditScoreDisplayPlugin_2","fi-fircm-formplugin"), this.getPageCache().get("levelLabName")));
                // Level number handed to the modal equity form: the current level for a top-level
                // user, otherwise the next level.
                showParameter.setCustomParam("equityLevelNumber", this.getPageCache().get("levelLabNumber"));
                this.getView().showForm(showParameter);
            }
        }
    }
    //endregion

    private void initDashboard(BigDecimal creditScore, String creditLevelName, Map<String,Integer> scoreRange) {
        GaugeChart chart = getControl(GAUGECHARTAP);
        GaugeSeries gaugeSeries = chart.createSeries("gauge");
        gaugeSeries.setType(ChartType.gauge);
        //仪表盘轮廓基本调整
        gaugeSeries.setPropValue("startAngle", "180");
        // Angles 180 to 0 draw a half circle, and the center at 90% height with a 150% radius
        // keeps the arc's flat side near the bottom of the chart area.
        gaugeSeries.setPropValue("endAngle", "0");
        // Bounds come from the same range used to detect the top level, so the scale matches the
        // scoring rules.
        gaugeSeries.setPropValue("min", scoreRange.get("min"));
        gaugeSeries.setPropValue("max", scoreRange.get("max"));
        gaugeSeries.setPropValue("radius", "150%");
        Object[] cen = new Object[]{"50%", "90%"};
        gaugeSeries.setPropValue("center", cen);

        //指针显隐调整
        gaugeSeries.setPropValue("pointer", null);

        //分数显示规则
        Map<String, Object> itemStyleMap = new HashMap<>();
        itemStyleMap.put("color", "#5582f3");
        itemStyleMap.put("shadowColor", "rgba(0,138,255,0.45)");
        itemStyleMap.put("shadowBlur", 10);
        itemStyleMap.put("shadowOffsetX", 2);
        itemStyleMap.put("shadowOffsetY", 2);
        gaugeSeries.setPropValue("itemStyle", itemStyleMap);

        //轴线
        Map<String, Object> axLineMap = new HashMap<>();
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put("width", 6);
        Object[][] lineColor = new Object[][]{{scoreRange.get("max"), "#5582f3"}};
        styleMap.put("color", lineColor);
        axLineMap.put("lineStyle", styleMap);
        gaugeSeries.setPropValue("axisLine", axLineMap);

        //进度条显隐
        Map<String, Object> progressMap = new HashMap<>();
        // The progress bar fills from the minimum up to the score, drawn with rounded ends over
        // the thinner axis line.
        progressMap.put("show", true);
        progressMap.put("roundCap", true);
        progressMap.put("width", 18);
        gaugeSeries.setPropValue("progress", progressMap);

        //分隔线
        Map<String, Object> splitLineMap = new HashMap<>();
        splitLineMap.put("length", 14);
        Map<String, Object> sLStyleMap = new HashMap<>();
        sLStyleMap.put("width", 3);
        sLStyleMap.put("color", "auto");
        splitLineMap.put("lineStyle", sLStyleMap);
        gaugeSeries.setPropValue("splitLine", splitLineMap);

        //轴线刻度
        Map<String,Object> axisTicMap = new HashMap<>();
        axisTicMap.put("length", 10);
        Map<String,Object> sTStyleMap = new HashMap<>();
        sTStyleMap.put("width", 2);
        sTStyleMap.put("color", "auto");
        axisTicMap.put("lineStyle", sTStyleMap);
        gaugeSeries.setPropValue("axisTick", axisTicMap);

        //轴线显示
        Map<String,Object> axisLabelMap = new HashMap<>();
        axisLabelMap.put("distance", 3);
        axisLabelMap.put("fontSize", 10);
        axisLabelMap.put("color", "#999");
        gaugeSeries.setPropValue("axisLabel", axisLabelMap);

        //分数格式调整
        Map<String,Object> detailMap = new HashMap<>();
        // "{value}" is left for the chart to replace with the data value, so the center text reads
        // the score followed by the localized unit.
        detailMap.put("formatter", String.format(ResManager.loadKDString("%s分", "MyCreditScoreDisplayPlugin_5", "fi-fircm-formplugin"), "{value}"));
        detailMap.put("fontSize", 22);
        Object[] dataLo = new Object[]{0,"0%"};
        detailMap.put("offsetCenter", dataLo);
        gaugeSeries.setDetail(detailMap);

        //等级名称位置
        Map<String,Object> titleMap = new HashMap<>();
        // The title, which shows the data item's name, sits above the score text that stays at the
        // center offset.
        Object[] titleLo = new Object[]{0, "-22%"};
        titleMap.put("offsetCenter", titleLo);
        gaugeSeries.setPropValue("title", titleMap);

        // One data item: its name is the current level name and its value the score, so the gauge
        // shows a single reading.
        ItemValue itemValue = new ItemValue(creditLevelName, creditScore);
        ItemValue[] itemValues = new ItemValue[]{itemValue};
        gaugeSeries.setData(itemValues);
        chart.refresh();
    }

}
