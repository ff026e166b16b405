/*
 * Answers level questions from the credit level table, always leaving out rows marked D. It gives
 * the whole score range, the level holding a given score, and the default level. Every call
 * queries afresh, so an edited or deleted level takes effect on the next call.
 */
package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CreditLevelSerivceImpl implements CreditLevelSerivce {
    private static final String ENTITY_CREDITLEVEL = "task_creditlevel";

    @Override
    public Map<String, Integer> getCreditScoreRange() {
        DynamicObjectCollection levels = QueryServiceHelper.query(ENTITY_CREDITLEVEL, "minvalue,maxvalue",
                new QFilter[]{liveFilter()});
        //默认分数范围为：0~100
        int min = levels.isEmpty() ? 0 : Integer.MAX_VALUE;
        int max = levels.isEmpty() ? 100 : Integer.MIN_VALUE;
        // When levels exist, min and max start at the opposite integer extremes, so the first
        // level replaces both. Example: levels 80–120 and 20–80 give min 20 and max 120; a deleted
        // 0–500 row is already filtered out.
        for (DynamicObject level : levels) {
            min = Math.min(min, level.getInt("minvalue"));
            max = Math.max(max, level.getInt("maxvalue"));
        }
        Map<String, Integer> scoreRange = new HashMap<>(2);
        scoreRange.put("min", min);
        scoreRange.put("max", max);
        return scoreRange;
    }

    @Override
    public DynamicObject getCreditLevel(BigDecimal score) {
        // Sorting by maxvalue descending puts the highest level at index 0. The first match wins,
        // so overlapping ranges resolve to the higher level.
        DynamicObject[] levels = BusinessDataServiceHelper.load(ENTITY_CREDITLEVEL,
                "id,number,name,minvalue,maxvalue,defaultvalue", new QFilter[]{liveFilter()}, "maxvalue desc");
        for (int i = 0; i < levels.length; i++) {
            BigDecimal min = BigDecimal.valueOf(levels[i].getInt("minvalue"));
            BigDecimal max = BigDecimal.valueOf(levels[i].getInt("maxvalue"));
            // 等级上限属于上一等级，只有最高等级包含其上限
            if (score.compareTo(min) >= 0 && (score.compareTo(max) < 0 || (i == 0 && score.compareTo(max) == 0))) {
                return levels[i];
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDefaultLevel() {
        QFilter defaultFilter = new QFilter("defaultlevel", "=", Boolean.TRUE);
        return QueryServiceHelper.queryOne(ENTITY_CREDITLEVEL, "id,name,defaultvalue",
                new QFilter[]{liveFilter(), defaultFilter});
    }

    private static QFilter liveFilter() {
        return new QFilter("status", "!=", 'D');
    }
}
