/*
 * A scheduled task that ignores its context and parameters and only runs the credit modify-log
 * analysis in CreditPlusAndMinusPointsHelper.
 */
package kd.fi.fircm.creditupdate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;

public class CreditBonusPointsTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();
    }
}
