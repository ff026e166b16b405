/*
 * Fills the entry grid with the equity remarks for one credit level. The level number comes from
 * the form's custom parameter. The remarks come from a JSON map that the parent view keeps in its
 * page cache under "mainOrgCreditSetting". Each remark string in the level's list becomes one new
 * entry row, in list order.
 */
package kd.fi.fircm.formplugin.creditconfig;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 我的信用配置权益说明
 *
 */
public class MyCreditConfigEquityRemarkPlugin extends AbstractFormPlugin {

    private static final String EQUITY_LEVEL_NUMBER = "equityLevelNumber";
    private static final String MAIN_ORG_CREDIT_SETTING = "mainOrgCreditSetting";
    private static final String EQUITY_REMARK = "equityremark";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //等级编码
        String equityLevelNumber = (String) customParams.get(EQUITY_LEVEL_NUMBER);
        // The parent view must already hold this cache entry; it is parsed as a map from level
        // number to a list of remark strings.
        String creditSettingStr = this.getView().getParentView().getPageCache().get(MAIN_ORG_CREDIT_SETTING);
        Map<String, List<String>> equityRemarkMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(creditSettingStr, Map.class);
        setEquityRemark(equityLevelNumber, equityRemarkMap);
    }

    private void setEquityRemark(String equityLevelNumber, Map<String, List<String>> equityRemarkMap) {
        // A level number that is not a key in the map adds no rows.
        if (equityRemarkMap.containsKey(equityLevelNumber)) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            // For example, a list of two remarks appends two rows, each with only equityremark
            // set. Rows already in the grid are kept.
            for (String equityRemark : equityRemarkMap.get(equityLevelNumber)) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(EQUITY_REMARK, equityRemark);
                dynamicObjectCollection.add(dynamicObject);
            }
        }
    }
}
