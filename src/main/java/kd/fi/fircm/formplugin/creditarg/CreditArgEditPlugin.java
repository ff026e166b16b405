/*
 * Fills the "appobj" drop-down with the user-type fields of the entity chosen in "bizbill", and
 * keeps their display names in the page cache as a JSON map. The options are rebuilt after data
 * binding and whenever "bizbill" changes. Before a save, the cached map turns the selected field
 * key into its caption in "appobjname". After a successful save, the workflow configuration for
 * the chosen bill number is refreshed through CreditServiceHelper.
 */
package kd.fi.fircm.formplugin.creditarg;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.UserProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.fircm.business.helper.CreditServiceHelper;

public class CreditArgEditPlugin extends AbstractBillPlugIn {
    private static final String COMBO_APPOBJ = "appobj";
    public static final String TEXT_APPOBJ_NAME = "appobjname";
    /**
     * Page-cache key for the JSON map from field key to display text; setComboItems writes it and
     * the Save handler reads it, so the map must be built before a save can name the selection.
     */
    private static final String CACHE_COMBO_MAP = "comboMap"; // 缓存

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilding here gives an existing record opened for editing its appobj options and
        // refills the cache that the Save handler depends on.
        setComboItems();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel model = this.getModel();
        // Only a save that returned a successful result triggers the refresh (the key is compared
        // ignoring case); failed saves and other operations do nothing here.
        if ((afterDoOperationEventArgs.getOperationResult() != null)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && "save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject bizBill = (DynamicObject)model.getValue("bizbill");
            // Without a business bill there is no form number to refresh, so nothing is called.
            if(bizBill != null){
                CreditServiceHelper.updateWfCConfByFormNum(bizBill.getString("number"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = this.getModel();
        if(source instanceof Save){
            String appObjNum = (String) model.getValue(COMBO_APPOBJ);
            // An empty selection leaves appobjname unchanged; a key missing from the cached map
            // makes get return null, and appobjname is set to null.
            if(StringUtils.isNotEmpty(appObjNum)){
                String comboJson = this.getView().getPageCache().get(CACHE_COMBO_MAP);
                // The cache holds the map as a JSON string, so it is parsed back into
                // key-to-caption form; e.g. cached {"creator":"Creator"} with appobj "creator"
                // stores "Creator" in appobjname.
                Map<String, String> comboItemMap = JSONObject.parseObject(comboJson, Map.class);
                model.setValue(TEXT_APPOBJ_NAME, comboItemMap.get(appObjNum));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only a change to bizbill rebuilds the options; the current appobj value is not cleared
        // here.
        if("bizbill".equals(propertyName)){
            setComboItems();
        }
    }

    /**
     * 设置适用对象选项
     */
    private void setComboItems(){
        // Returns early when no business bill is chosen, leaving the control's options and the
        // cached map as they were.
        IDataModel model = this.getModel();
        DynamicObject bizbillDyn = (DynamicObject) model.getValue("bizbill");
        if(bizbillDyn == null){
            return;
        }
        String bizBillNum = bizbillDyn.getString("number");
        // The bill's number is used as the entity key for the metadata lookup; each UserProp
        // property becomes one option whose value is the property key and whose caption is its
        // LocaleString.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNum);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        Map<String, String> comboItemMap = new HashMap<>();
        for (IDataEntityProperty prop : properties) {
            if(prop instanceof UserProp){
                ComboItem comboItem = new ComboItem();
                LocaleString displayName = prop.getDisplayName();
                String propName = prop.getName();
                comboItem.setCaption(displayName);
                comboItem.setValue(propName);
                // Only the text for the current locale is cached, so the name later saved to
                // appobjname is in the language of the session that built the options.
                comboItemMap.put(propName, displayName.getLocaleValue());
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = this.getControl(COMBO_APPOBJ);
        comboEdit.setComboItems(comboItems);
        //缓存当前选项，并在保存时赋值到文本
        this.getView().getPageCache().put(CACHE_COMBO_MAP, JSONObject.toJSONString(comboItemMap));
    }
}
