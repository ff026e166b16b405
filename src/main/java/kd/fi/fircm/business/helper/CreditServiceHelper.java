/*
 * Reads a user's live credit file in two shapes: a query row for reading and a loaded entity that
 * can be changed and saved. It also switches a bill's workflow approval plugin on or off according
 * to whether that bill has a live credit parameter.
 */
package kd.fi.fircm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fircm.formplugin.workflow.AuditBonusStrategyPlugin;

/**
 * 信用档案查询与工作流信用配置
 */
public class CreditServiceHelper {
    private static final String ENTITY_CREDITFILES = "task_creditfiles";

    /**
     * 用户的信用等级名称（creditlevel.name）与信用分（creditvalue）
     */
    public static DynamicObject queryCreditLevelByUserId(long userId) {
        // Returns a flat query row, with the level name read through its dotted field name.
        return QueryServiceHelper.queryOne(ENTITY_CREDITFILES, "id,creditlevel.name,creditvalue", userFilters(userId));
    }

    /**
     * 用户的信用档案
     */
    public static DynamicObject queryCreditFileByBillInfo(long userId) {
        // Loads the entity with its references, which saveCreditChange needs in order to read
        // user_id, dept_id and company_id and to save the file back.
        return BusinessDataServiceHelper.loadSingle(ENTITY_CREDITFILES, "id,user,dept,company,creditlevel,creditvalue",
                userFilters(userId));
    }

    /**
     * 业务单据有可用的信用参数时，为其工作流注册审核加分插件，否则移除
     */
    public static void updateWfCConfByFormNum(String formNumber) {
        QFilter billFilter = new QFilter("bizbill", "=", formNumber);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        String plugin = AuditBonusStrategyPlugin.class.getName();
        // Only an enabled credit parameter that is not marked D, for this bill, turns the plugin
        // on; otherwise the plugin is removed. Either way the plugin is identified by
        // AuditBonusStrategyPlugin's class name.
        if (QueryServiceHelper.exists("fircm_creditarg", new QFilter[]{billFilter, enableFilter, statusFilter})) {
            WorkflowServiceHelper.registerPlugin(formNumber, plugin);
        } else {
            WorkflowServiceHelper.removePlugin(formNumber, plugin);
        }
    }

    /**
     * Matches the user's file and leaves out files marked D.
     */
    private static QFilter[] userFilters(long userId) {
        return new QFilter[]{new QFilter("user", "=", userId), new QFilter("status", "!=", 'D')};
    }
}
