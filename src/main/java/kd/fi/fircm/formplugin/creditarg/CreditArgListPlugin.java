/*
 * Guards the list of credit argument records: a group license check runs before the list opens,
 * and deleting selected rows is cancelled when any of their business bills is referenced. The
 * Delete check maps selected record ids to business bill numbers and looks for those numbers in
 * the taskbillid field of fircm_subscoredisquery. On any hit it shows a tip listing the numbers
 * and cancels the whole operation.
 */
package kd.fi.fircm.formplugin.creditarg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.task.util.FircmLicenseUtil;

public class CreditArgListPlugin extends AbstractListPlugin {


    /**
     * Runs the license check before the list form opens, passing it the open event so it can act
     * on the form being opened.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        FircmLicenseUtil.checkGroupLicense(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Other operations pass through unchecked; only Delete looks for references.
        if(source instanceof Delete){
            relatedSubScoreRule(args);
        }
    }

    //判断是否被引用
    private void relatedSubScoreRule(BeforeDoOperationEventArgs args){
        ListSelectedRowCollection selectedRows=((BillList) this.getControl("billlistap")).getSelectedRows();
        // Keyed by business bill number; selected rows with the same business bill number share
        // one key.
        Map<String,String> billNums=getSelectBillNums(selectedRows);
        // Holds the taskbillid of each matching row, so the same bill number can appear several
        // times.
        List<String> subScoreRuleDisquery=querySubscoreRuleDisquery(billNums);
        if (subScoreRuleDisquery==null || subScoreRuleDisquery.size()==0){
           return;
        }
        // Collecting into a set removes duplicates, so each referenced bill number is listed once
        // in the message.
        Set<String>referencedBillNums= subScoreRuleDisquery.stream()
                .filter(taskBillId -> billNums.containsKey(taskBillId))
                .collect(Collectors.toSet());
        if (referencedBillNums==null || referencedBillNums.size()==0){
            return;
         }else{
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在引用不能被删除，“关联单据查询”的字段“业务单据”引用了此资料数据。", "CreditArgListPlugin_0", "fi-fircm-formplugin", new Object[0]), StringUtils.join(referencedBillNums.toArray(), ",")));
            // Cancelling stops the delete for every selected row, including rows whose bills are
            // not referenced.
            args.setCancel(true);
            return;
        }
    }

    private List<String> querySubscoreRuleDisquery(Map<String,String> billNums){
        String selectField = "taskbillid";
        // The filter uses the business bill numbers (the map keys), not the credit argument
        // numbers, because taskbillid is compared with bill numbers.
        QFilter[] qFilters =new QFilter[]{new QFilter("taskbillid", "in", billNums.keySet())};
         DynamicObjectCollection dynamicObjects=QueryServiceHelper.query("fircm_subscoredisquery", selectField, qFilters);
         return dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("taskbillid")).collect(Collectors.toList());
    }

    private Map<String,String> getSelectBillNums(ListSelectedRowCollection selectedRows){
        // Primary keys come from the grid's current selection; the records are re-read to get
        // their own number and their business bill's number.
        List<Object> ids=selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        String selectField = "number,bizbill.number";
        QFilter[] qFilters =new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fircm_creditarg", selectField, qFilters);
        // When two selected records share a business bill, the merge function keeps the number of
        // the first one.
        return dynamicObjectCollection.stream()
               .collect(Collectors.toMap(obj->obj.getString("bizbill.number"),obj->obj.getString("number"),(a,b)->a));
    }

}
