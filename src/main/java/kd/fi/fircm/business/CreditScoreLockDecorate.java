/*
 * Adds the per-bill bonus to the creator of an approved bill. It parses the JSON payload and loads
 * the creator's credit file and the live score limit. It then caps the new score at the top of the
 * level range. Finally it saves the change and its log, with type 1 and source 2, through
 * CreditPlusAndMinusPointsHelper.saveCreditChange.
 */
package kd.fi.fircm.business;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

/**
 * 单据审核通过后，在锁内为用户加每单新增分数
 */
public class CreditScoreLockDecorate {
    /**
     * One monitor is shared by every call in this process. Reading the old score and saving the
     * new one both happen inside it, so two approvals for the same user cannot both add to the
     * same old value.
     */
    private static final Object LOCK = new Object();

    public static void updateCreditPoints(String creditPointDTOStr) {
        JSONObject dto = JSON.parseObject(creditPointDTOStr);
        synchronized (LOCK) {
            DynamicObject creditFile = CreditServiceHelper.queryCreditFileByBillInfo(dto.getLongValue("creatorId"));
            DynamicObject scoreLimit = BusinessDataServiceHelper.loadSingle("task_creditscorelimit", "id,addscoreper",
                    new QFilter[]{new QFilter("status", "!=", 'D')});
            // A creator without a live credit file, or a missing live score limit, gets nothing
            // and no log is written.
            if (creditFile == null || scoreLimit == null) {
                return;
            }
            CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
            BigDecimal max = BigDecimal.valueOf(service.getCreditScoreRange().get("max"));
            // Example: score 98 plus a bonus of 5, with a range top of 100, gives 100. A file
            // already at 100 gets 100 again, which equals the old score, so nothing is saved.
            BigDecimal newScore = creditFile.getBigDecimal("creditvalue").add(scoreLimit.getBigDecimal("addscoreper")).min(max);
            String desc = String.format(ResManager.loadKDString("单据%s审核通过", "CreditScoreLockDecorate_0", "fi-fircm-business"),
                    dto.getString("billNo"));
            // getCreditLevel may return null, and then the file keeps its level. The payload's
            // billNumber is stored as the log's billentity.
            CreditPlusAndMinusPointsHelper.saveCreditChange(creditFile, newScore, service.getCreditLevel(newScore), "1", "2",
                    dto.getString("billId"), dto.getString("billNumber"), dto.getString("billNo"), desc);
        }
    }
}
