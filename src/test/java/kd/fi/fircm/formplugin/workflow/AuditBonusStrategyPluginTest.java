/*
 * Checks that passing a bill's audit rewards its applier. A score limit record gives points per
 * bill, the applier's credit file rises up to the top of the range and may change level, and a
 * change log records the bill. setUp seeds levels A (80..100) and B (0..80), credit files for the
 * applier at 78 and the creator at 60, the sample bill, an enabled credit argument for that form,
 * and the workflow setup for that form.
 */
package kd.fi.fircm.formplugin.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fircm.Seed;
import kd.fi.fircm.business.helper.CreditServiceHelper;

class AuditBonusStrategyPluginTest {
    private long applier;
    private long bill;

    @BeforeEach
    void setUp() {
        Host.reset();
        long org = Seed.org("C01", null);
        applier = Seed.user("U1", true, org, null);
        long creator = Seed.user("U2", true, org, null);
        Seed.level("A", "优", 80, 100, false, 90);
        long good = Seed.level("B", "良", 0, 80, true, 60);
        Seed.creditFile(applier, org, org, good, 78);
        Seed.creditFile(creator, org, org, good, 60);
        bill = Seed.save(Seed.object("bos_samplebill", "billno", "BX-7", "creator", creator, "applier", applier));
        Seed.save(Seed.object("fircm_creditarg", "number", "A1", "bizbill", "bos_samplebill", "enable", "1"));
        CreditServiceHelper.updateWfCConfByFormNum("bos_samplebill");
    }

    /**
     * Saves an enabled score limit with status C whose addscoreper is the number of points added
     * per bill.
     */
    private void scoreLimit(int points) {
        Seed.save(Seed.object("task_creditscorelimit", "addscoreper", points, "status", "C", "enable", "1"));
    }

    @Test
    void theApplierGetsThePerBillPointsCappedAtTheMaxAndALogOfTheBill() throws Exception {
        // 78 plus 30 would be 108, so the score stops at 100 and lands in A's 80..100, and the log
        // records 100 - 78 = 22 as the change.
        scoreLimit(30);
        WorkflowServiceHelper.auditPass("bos_samplebill", String.valueOf(bill));
        // Filters to the applier's file, because the creator also has one.
        DynamicObject file = QueryServiceHelper.queryOne("task_creditfiles", "creditvalue,creditlevel.number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", applier)});
        assertEquals(100, file.getInt("creditvalue"));
        assertEquals("A", file.getString("creditlevel.number"));
        DynamicObject log = QueryServiceHelper.queryOne("task_creditmodifylog",
                "raiser,modifytype,modifysource,billid,billentity,billno,newlevel,newgrade,changedscore", null);
        assertEquals(applier, log.getLong("raiser"));
        assertEquals("1", log.getString("modifytype"));
        assertEquals("2", log.getString("modifysource"));
        assertEquals(String.valueOf(bill), log.getString("billid"));
        assertEquals("bos_samplebill", log.getString("billentity"));
        assertEquals("BX-7", log.getString("billno"));
        assertEquals("优", log.getString("newlevel"));
        assertEquals(22, log.getInt("changedscore"));
    }

    @Test
    void zeroPerBillPointsChangeNothing() throws Exception {
        // With zero points per bill, no change log is written at all.
        scoreLimit(0);
        WorkflowServiceHelper.auditPass("bos_samplebill", String.valueOf(bill));
        assertNull(QueryServiceHelper.queryOne("task_creditmodifylog", "id", null));
    }
}
