// Stand-in for the host platform: user facts from the org data.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** The company of each user's main (not part-time) department. */
    public static Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, entryentity.dpt.company company",
                new QFilter[]{new QFilter("id", "in", userIds), new QFilter("entryentity.ispartjob", "=", false)})) {
            if (row.getLong("company") != 0L) {
                result.put(row.getLong("id"), row.getLong("company"));
            }
        }
        return result;
    }
}
