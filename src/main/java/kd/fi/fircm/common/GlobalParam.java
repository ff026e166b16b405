/*
 * Holds the shared string keys of this module: dotted field paths used in filters, page and cache
 * parameter names, and the column keys of the bill-scope and business-range grids. Values with a
 * ".id" or ".number" suffix address the id or number property of a referenced field rather than
 * the field itself. The class only declares constants, so call order and shared state do not
 * arise.
 */
package kd.fi.fircm.common;

public class GlobalParam {
    //全局类型标志
    public static final String ORGTYPE = "orgtype.id";
    //ssc筛选条件
    public static final String SSCFILTER = "ssccenter.id";
    /**
     * The task-side paths reach the service centre through the "sscid" field, while SSCFILTER
     * above uses "ssccenter"; pick the constant that matches the entity being filtered.
     */
    public static final String SSCIDTASK = "sscid.id";
    public static final String USERGROUPIDTASK = "usergroup.id";
    public static final String SSCIDNUMBER = "sscid.number";
    public static final String SSCID = "sscid";
    //质检视角下角色
    public static final String IDENTITY = "identity";
    //系统管理员
    public static final String SYSADMIN = "sysadmin";
    //部门任务下的组长
    public static final String GROUPLEADER = "groupleader";
    //池类型
    public static final String POOTYPE = "pooltype";
    //任务状态
    public static final String STATE = "state";
    //-------------------------------单据范围--------------------------------
    public static final String BILLSCOP_EDITMAP = "billscopeedimap";
    /**
     * Column keys of the bill-scope entry grid, read and written per row.
     */
    public static final String BILLSCOP_BILLTYPE = "billtype";
    public static final String BILLSCOP_FILTERRULE = "filterrule";
    public static final String BILLSCOP_FREMARK = "fremark";
    public static final String BILLSCOP_ROWINDEX = "rowindex";
    public static final String BILLSCOP_ENTITYKEY = "entitykey";
    public static final String BILLSCOP_ENTITYNAME = "entityname";
    //-----------------------业务范围和任务组关联关系-----------------------------
    public static final String DIS_ORGRANG_USERGROUP_EDITMAP = "dis_editmap";
    /**
     * Column keys of the grid pairing an org range with a user group; its row index key holds the
     * same "rowindex" string as BILLSCOP_ROWINDEX, so both grids share that key.
     */
    public static final String DIS_ORGRANG_USERGROUP_ORGRANGE = "orgrang";
    public static final String DIS_ORGRANG_USERGROUP_USERGROUP = "usergroup";
    public static final String DIS_ORGRANG_USERGROUP_REMARK = "remark";
    public static final String DIS_ORGRANG_USERGROUP_ROWINDEX = "rowindex";
    //---------------------------池状态traceId值---------------------------------
    public static final String STATE_TRACE_INVOKE_FROM = "state_trace_invoke_from";
    public static final String STATE_TRACE_FROM_MYTASK = "state_trace_from_mytask";
    public static final String STATE_TRACE_FROM_TASKADMIN = "state_trace_from_taskadmin";
    public static final String STATE_TRACE_POOLTYPE = "state_trace_pooltype";
    public static final String STATE_TRACE_STATE = "state_trace_state";
    //----------------------------组织分配删除标记-----------------------------------
    public static final String ORGDIS_DELETESUCCESS = "deletesuccess";

    //质检管理业务数据缓存key
    public static final String CACHE_QUALITYCHECKMANAGEMENT_SSCID = "CACHE_QUALITYCHECKMANAGEMENT_SSCID";
    /**
     * Each cache key's value equals its constant name, so the keys stay distinct as long as the
     * names do.
     */
    public static final String CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE = "CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE";
    public static final String CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID = "CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID";

}
