/*
 * Tests the bonus task end to end against seeded levels, users, files and logs. One test covers a
 * score rule that adds points once, only to users who meet it within its window. The other covers
 * a level rule that lifts a user to another level's default score. Every user gets a file at level
 * B and the number of approval logs, with the date, that the test asks for.
 */
package kd.fi.fircm.creditupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.Seed;

class CreditBonusPointsTaskTest {
    private long org;
    private long best;
    private long good;

    @BeforeEach
    void setUp() {
        Host.reset();
        // One top-level org serves as department and company of every file. Level A covers 80–100,
        // and level B covers 0–80 and is the default.
        org = Seed.org("C01", null);
        best = Seed.level("A", "优", 80, 100, false, 90);
        good = Seed.level("B", "良", 0, 80, true, 60);
    }

    /**
     * Approvals are seeded as logs with type 1 and source 2, the pair that counts toward
     * approvenum.
     */
    private long user(String number, int score, int audits, Date auditDate) {
        long user = Seed.user(number, true, org, null);
        Seed.creditFile(user, org, org, good, score);
        for (int i = 0; i < audits; i++) {
            Seed.log(user, "1", "2", auditDate);
        }
        return user;
    }

    private static int score(long user) {
        DynamicObject file = QueryServiceHelper.queryOne("task_creditfiles", "creditvalue", new QFilter[]{new QFilter("user", "=", user)});
        return file.getInt("creditvalue");
    }

    private static void run() {
        // The task runs with the current request context and an empty parameter map.
        new CreditBonusPointsTask().execute(RequestContext.get(), Collections.emptyMap());
    }

    @Test
    void usersWhoMeetTheRuleInItsWindowGetTheBonusOnce() {
        // The rule has a six-month window, needs two approvals and adds three points.
        Seed.save(Seed.object("task_credit_commonrule", "correctmonth", 6, "approvenum", 2, "addscore", 3, "enable", "1", "status", "C"));
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -7);
        // U1 meets the rule. U2 has only one approval. U3 has a type 2 log inside the window. U4's
        // approvals are seven months old, outside the six-month window.
        long meets = user("U1", 70, 2, new Date());
        long tooFew = user("U2", 70, 1, new Date());
        long deducted = user("U3", 70, 2, new Date());
        Seed.log(deducted, "2", "4", new Date());
        long tooOld = user("U4", 70, 2, old.getTime());
        // The second run must add nothing: 73 is 70 plus 3 applied once, and exactly one source 1
        // log exists.
        run();
        run();
        assertEquals(73, score(meets));
        assertEquals(70, score(tooFew));
        assertEquals(70, score(deducted));
        assertEquals(70, score(tooOld));
        assertEquals(1, QueryServiceHelper.query("task_creditmodifylog", "id", new QFilter[]{new QFilter("modifysource", "=", "1")}).size());
    }

    @Test
    void aLevelRuleLiftsUsersOfItsStartLevelToTheEndLevelsDefault() {
        // flag turns this into a level rule from B to A, with no addscore set.
        Seed.save(Seed.object("task_credit_commonrule", "correctmonth", 1, "approvenum", 1, "flag", true, "levelstart", good,
                "levelend", best, "enable", "1", "status", "C"));
        long user = user("U1", 70, 1, new Date());
        run();
        // 90 is A's default value and replaces 70 rather than being added to it. The log carries
        // type 3 and the new level's name.
        assertEquals(90, score(user));
        DynamicObject log = QueryServiceHelper.queryOne("task_creditmodifylog", "modifytype,newlevel",
                new QFilter[]{new QFilter("modifysource", "=", "1")});
        assertEquals("3", log.getString("modifytype"));
        assertEquals("优", log.getString("newlevel"));
    }
}
