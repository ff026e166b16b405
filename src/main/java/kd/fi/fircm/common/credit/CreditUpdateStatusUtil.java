/*
 * Sets the enable field of the selected rows of an entry grid to opVal and writes the changed rows
 * back to the database. The method reads the selection from the grid control, updates the form
 * model row by row, refreshes the view, and then saves small objects holding only an id and the
 * new enable value. It returns true only when at least one row changed. Otherwise it shows a tip,
 * either to ask for a selection or to say that the data already has that status.
 */
package kd.fi.fircm.common.credit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditUpdateStatusUtil {


    /**
     * 更改状态（启用，禁用）
     */
    public static  boolean updateStatus(IFormView view, IDataModel model, String entityName,String entryName, String opVal){
        boolean isSuccess=false;

        // The grid's selected row indexes are used directly as positions in this collection, so
        // the grid and the model entry must be the same entry.
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);

        List<DynamicObject> newDynObjs = new ArrayList<>(8);
        EntryGrid entry = (EntryGrid) view.getControl(entryName);
        int[] selectRows = entry.getSelectRows();

        if (selectRows.length==0){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。","CreditUpdateStatusUtil_0", "fi-fircm-formplugin", new Object[0]));
            return isSuccess;
        }

        // Set only when a row really changes, because rows that already hold opVal are skipped.
        boolean flag =false;
        for (int i : selectRows) {
            DynamicObject entity = entryEntity.get(i);

            if(opVal.equals(entity.getString("enable"))){

                continue;

            }
            model.setValue("enable",opVal,i);
            flag = true;

            // Example: with opVal "1", a row at "0" with id 0 is changed in the model and the
            // view, but it gets no saved object because only ids above 0 are saved.
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            Long   id = entity.getLong("id");

            if (id>0){
                newDynObj.set("id",id);
                newDynObj.set("enable",opVal);
                newDynObjs.add(newDynObj);
            }
        }

        if (flag){
            view.updateView(entryName);
            isSuccess=true;
            if (newDynObjs.size()>0){
                SaveServiceHelper.update(newDynObjs.toArray(new DynamicObject[0]));
            }
            return isSuccess;
        }
        // Reached when every selected row already had opVal: "0" gives the already-disabled text,
        // and any other value gives the already-enabled text.
        String info  ="0".equals(opVal)?ResManager.loadKDString("数据已为禁用状态。","CreditUpdateStatusUtil_2", "fi-fircm-formplugin", new Object[0]):ResManager.loadKDString("数据已为启用状态。","CreditUpdateStatusUtil_1", "fi-fircm-formplugin", new Object[0]);
        view.showTipNotification(info);
        return isSuccess;
    }
}
