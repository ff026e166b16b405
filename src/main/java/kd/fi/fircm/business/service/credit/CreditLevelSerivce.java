package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用等级服务
 */
public interface CreditLevelSerivce {

    /**
     * 信用分数范围："min" 为最低等级的分数下限，"max" 为最高等级的分数上限；未配置等级时为 0 到 100
     */
    Map<String, Integer> getCreditScoreRange();

    /**
     * 分数所在的信用等级：下限 <= 分数 < 上限，最高等级也包含其上限；没有时返回 null
     */
    DynamicObject getCreditLevel(BigDecimal score);

    /**
     * 默认信用等级（id, name, defaultvalue）；没有时返回 null
     */
    DynamicObject getDefaultLevel();
}
