/*
 * Holds the score-change paths for credit files. analysisCreditModifyLog checks every enabled live
 * rule against every live credit file, using the modify logs inside the rule's window as evidence.
 * It applies a matching rule either as a level lift or as a capped bonus. Both this path and
 * CreditScoreLockDecorate write through saveCreditChange, which updates the file and appends one
 * log. Those logs are what later checks read, so a bonus written now blocks the same user on the
 * next run.
 */
package kd.fi.fircm.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

/**
 * 按信用加分规则分析信用变更日志，为符合规则的用户加分或升级
 */
public class CreditPlusAndMinusPointsHelper {
    private static final String ENTITY_MODIFYLOG = "task_creditmodifylog";

    public static void analysisCreditModifyLog() {
        CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        // Rules come ordered by correctmonth and then approvenum, so shorter windows are checked
        // first. The credit files are loaded once and the same objects are shared by all rules, so
        // a score set by one rule is the base for the next.
        DynamicObject[] rules = BusinessDataServiceHelper.load("task_credit_commonrule",
                "id,correctmonth,approvenum,addscore,levelstart,levelend,flag",
                new QFilter[]{statusFilter, new QFilter("enable", "=", "1")}, "correctmonth,approvenum");
        DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles",
                "id,user,dept,company,creditlevel,creditvalue", new QFilter[]{statusFilter});
        for (DynamicObject rule : rules) {
            Calendar since = Calendar.getInstance();
            // The window starts correctmonth months before now: with 6 it is the same moment six
            // months earlier. With 0 it is now, so only logs stamped from this instant on count.
            since.add(Calendar.MONTH, -rule.getInt("correctmonth"));
            for (DynamicObject creditFile : creditFiles) {
                // user_id is the raw id behind the file's user reference, matched against the
                // logs' raiser.
                if (meetsRule(creditFile.getLong("user_id"), rule.getInt("approvenum"), since.getTime())) {
                    applyRule(service, creditFile, rule);
                }
            }
        }
    }

    /**
     * 周期内没有扣分、审核通过单数达到要求、且尚未按规则加过分
     */
    private static boolean meetsRule(long userId, int approveNum, Date since) {
        // All three queries share the user, the window start and the status filter, so logs older
        // than the window or marked D never count.
        QFilter userFilter = new QFilter("raiser", "=", userId);
        QFilter dateFilter = new QFilter("modifydate", ">=", since);
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        // Any log of type 2 or 4 inside the window fails the rule straight away.
        if (QueryServiceHelper.exists(ENTITY_MODIFYLOG, new QFilter[]{userFilter, dateFilter, statusFilter,
                new QFilter("modifytype", "in", new String[]{"2", "4"})})) {
            return false;
        }
        // Any source 1 log inside the window also fails it; applyRule writes this kind. So a
        // rule's change is given at most once per window, and a second run on the same day adds
        // nothing.
        if (QueryServiceHelper.exists(ENTITY_MODIFYLOG, new QFilter[]{userFilter, dateFilter, statusFilter,
                new QFilter("modifysource", "=", "1")})) {
            return false;
        }
        // Only logs with type 1 and source 2 count as approvals, the pair CreditScoreLockDecorate
        // writes. Example: approvenum 2 with two such logs passes, and one such log fails.
        int auditCount = QueryServiceHelper.query(ENTITY_MODIFYLOG, "id", new QFilter[]{userFilter, dateFilter,
                statusFilter, new QFilter("modifysource", "=", "2"), new QFilter("modifytype", "=", "1")}).size();
        return auditCount >= approveNum;
    }

    private static void applyRule(CreditLevelSerivce service, DynamicObject creditFile, DynamicObject rule) {
        String desc = ResManager.loadKDString("信用加分规则（连续%1$s个月无差错，审核通过%2$s单）", "CreditPlusAndMinusPointsHelper_0",
                "fi-fircm-business");
        desc = String.format(desc, rule.getInt("correctmonth"), rule.getInt("approvenum"));
        if (rule.getBoolean("flag")) {
            // For a level rule, only a file currently at levelstart moves, straight to levelEnd's
            // default value and level, logged as type 3. Files at any other level, and rules
            // missing either level, are left alone and get no score bonus.
            DynamicObject levelStart = rule.getDynamicObject("levelstart");
            DynamicObject levelEnd = rule.getDynamicObject("levelend");
            if (levelStart != null && levelEnd != null && creditFile.getLong("creditlevel_id") == levelStart.getLong("id")) {
                saveCreditChange(creditFile, levelEnd.getBigDecimal("defaultvalue"), levelEnd, "3", "1", null, null, null, desc);
            }
            return;
        }
        // For a score rule, 70 plus an addscore of 3 gives 73 under a top of 100, while 99 plus 3
        // stops at 100. The level is then looked up from the capped score.
        BigDecimal max = BigDecimal.valueOf(service.getCreditScoreRange().get("max"));
        BigDecimal newScore = creditFile.getBigDecimal("creditvalue").add(rule.getBigDecimal("addscore")).min(max);
        saveCreditChange(creditFile, newScore, service.getCreditLevel(newScore), "1", "1", null, null, null, desc);
    }

    /**
     * 保存信用档案的新分数和等级，并记一条信用变更日志；分数没有变化时不做处理
     */
    public static void saveCreditChange(DynamicObject creditFile, BigDecimal newScore, DynamicObject newLevel,
                                        String modifyType, String modifySource, String billId, String billEntity,
                                        String billNo, String description) {
        BigDecimal oldScore = creditFile.getBigDecimal("creditvalue");
        // compareTo ignores scale, so 80 and 80.00 count as unchanged. In that case neither the
        // file nor any log is saved.
        if (newScore.compareTo(oldScore) == 0) {
            return;
        }
        // A null level keeps the file's current level while the score still changes.
        if (newLevel != null) {
            creditFile.set("creditlevel", newLevel.getPkValue());
        }
        // One instant stamps both the file's modifytime and the log's modifydate. That places the
        // log inside any window that meetsRule builds from a later now.
        Date now = new Date();
        creditFile.set("creditvalue", newScore);
        creditFile.set("modifytime", now);
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_MODIFYLOG);
        modifyLog.set("raiser", creditFile.getLong("user_id"));
        // dept and company are copied as raw ids from the file, so the log records them as they
        // are at the time of the change.
        modifyLog.set("dept", creditFile.get("dept_id"));
        modifyLog.set("company", creditFile.get("company_id"));
        modifyLog.set("modifytype", modifyType);
        modifyLog.set("modifysource", modifySource);
        modifyLog.set("billid", billId);
        modifyLog.set("billentity", billEntity);
        modifyLog.set("billno", billNo);
        modifyLog.set("newlevel", creditFile.getString("creditlevel.name"));
        modifyLog.set("newgrade", newScore);
        // changedscore is signed: 73 from 70 gives 3, and 60 from 70 gives -10.
        modifyLog.set("changedscore", newScore.subtract(oldScore));
        modifyLog.set("description", description);
        modifyLog.set("modifydate", now);
        modifyLog.set("status", 'C');
        modifyLog.set("enable", '1');
        SaveServiceHelper.save(new DynamicObject[]{creditFile});
        SaveServiceHelper.save(new DynamicObject[]{modifyLog});
    }
}
