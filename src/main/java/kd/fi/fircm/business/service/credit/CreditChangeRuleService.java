/*
 * Makes sure one live per-bill score limit exists, which CreditScoreLockDecorate needs before it
 * can add any bonus.
 */
package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 信用变更规则服务
 */
public class CreditChangeRuleService {

    /**
     * 没有可用的每单加分设置时，新建一条（每单加分为 0）
     */
    public void initScoreChangedLimitIfNotExist() {
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        // Any row not marked D is enough to skip, so repeated calls create no duplicate. A row
        // marked D does not count.
        if (QueryServiceHelper.exists("task_creditscorelimit", new QFilter[]{statusFilter})) {
            return;
        }
        // The request context must carry a current user, whose id becomes both creator and
        // modifier.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scoreLimit = BusinessDataServiceHelper.newDynamicObject("task_creditscorelimit");
        // A bonus of zero means approvals change no score: old plus 0 equals old, so
        // saveCreditChange writes nothing.
        scoreLimit.set("addscoreper", BigDecimal.ZERO);
        scoreLimit.set("enable", '1');
        scoreLimit.set("status", 'C');
        scoreLimit.set("creator", userId);
        scoreLimit.set("modifier", userId);
        scoreLimit.set("createtime", new Date());
        scoreLimit.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{scoreLimit});
    }
}
