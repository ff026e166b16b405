/*
 * Runs as a workflow step that loads the bill named by the execution's entity number and business
 * key. It builds a CreditPointDTO for the bill's applier and adds the bill number when that read
 * succeeds. The DTO is then serialized to JSON and passed to
 * CreditScoreLockDecorate.updateCreditPoints. Of the queried fields, only applier.id and billno
 * are read.
 */
package kd.fi.fircm.formplugin.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.fi.fircm.business.CreditScoreLockDecorate;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * 任务审核通过，更新积分记录信息
 *
 */
public class AuditBonusStrategyPlugin implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(AuditBonusStrategyPlugin.class);

    @Override
    public void notify(AgentExecution execution) {

        String billId = execution.getBusinessKey();
        String billNumber = execution.getEntityNumber();

        log.info(String.format("AuditBonusStrategyPlugin start execution ,billId:%s ,billNumber:%s",billId,billNumber));

        // The business key must be a numeric id, or Long.parseLong throws. If no bill matches, dy
        // is null and the read below throws.
        DynamicObject dy = QueryServiceHelper.queryOne(billNumber, "creator.id,applier.id,billno",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(billId))});

        // Points go to the applier, not the creator, even though the DTO argument says creator.
        long applierId  = dy.getLong("applier.id");
        CreditPointDTO dto = new CreditPointDTO(billId, billNumber, applierId);

        // A failure reading billno is only logged as a warning. The points update below still
        // runs, with the DTO lacking a bill number.
        try {
            // 添加单据号，便于明细处理
            String billNo = dy.getString("billno");
            dto.setBillNo(billNo);
        } catch (Exception e) {
            log.warn(String.format("AuditBonusStrategyPlugin occur an error, param: %s, msg: %s",dto,e));
        }

        // 更新积分信息
        String creditPointDTOStr = SerializationUtils.toJsonString(dto);
        CreditScoreLockDecorate.updateCreditPoints(creditPointDTOStr);
    }
}
