/*
 * Exercises the credit-file tree list through the Host harness: the initialization rebuild with
 * its chain of confirmations, the permission and default-level checks, rollback when the rebuild
 * fails, and how the change-log list is opened. setUp seeds one company, two departments, one
 * level, three users, one existing credit file and one log. Each test then drives the list only
 * through Host calls, either directly or through initialize, and checks the resulting rows with
 * QueryServiceHelper. Every test depends on the seeded ids kept in the fields.
 */
package kd.fi.fircm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fircm.Seed;

class CreditfilesListPluginTest {
    private static final String LIST = "fircm_creditfile_treelist";
    private long dept;
    private long company;
    /**
     * Id of the credit file that exists before any rebuild; tests check whether it survives in
     * order to tell a completed rebuild from a refused or rolled-back one.
     */
    private long oldFile;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        company = Seed.org("C01", null);
        dept = Seed.org("D01", company);
        // U1 also belongs to this second department, but the first test expects the rebuilt file
        // under dept, so the rebuild must not pick the part-time department.
        long partTime = Seed.org("D02", company);
        // This is the only level. When the third test sets fdefaultlevel to FALSE on every row, no
        // default level is left. The first test expects rebuilt files to carry creditvalue 80.
        long level = Seed.level("B", "良", 0, 100, true, 80);
        long u1 = Seed.user("U1", true, dept, partTime);
        Seed.user("U2", true, dept, null);
        // U3 is disabled, so the rebuild yields two files (U1 and U2), not three.
        Seed.user("U3", false, dept, null);
        // The old file scores 55. That value passes the fourth test's CHECK (fcreditvalue < 60),
        // while rebuilt 80-point rows fail it.
        oldFile = Seed.creditFile(u1, dept, company, level, 55);
        Seed.log(u1, "1", "2", new Date());
    }

    /**
     * Consumes one answer per pending confirmation and starts the operation again whenever nothing
     * is pending. Trace for (true, true, false, true, true): invoke, yes, yes, then no clears the
     * prompt; the next answer finds confirm null, so it invokes again and then answers yes, yes.
     * That leaves the third confirmation of the new round still open.
     */
    private Host.View initialize(boolean... answers) {
        // Grants the initialization right before opening; the right is passed as an opaque string.
        PermissionServiceHelper.grant(7L, LIST, "0K6+MBJG6TZL");
        Host.View view = Host.open(LIST);
        for (boolean answer : answers) {
            if (view.confirm == null) {
                Host.invoke(view, "donothing_initialization");
            }
            Host.answer(view, answer);
        }
        return view;
    }

    @Test
    void initializationRebuildsOneFileAndLogPerEnabledUsersMainDepartment() {
        // Three yeses clear every prompt, so the rebuild runs and nothing is left pending.
        Host.View view = initialize(true, true, true);
        assertNull(view.confirm);
        // Sorting by user.number puts U1 at index 0.
        DynamicObjectCollection files = QueryServiceHelper.query("task_creditfiles", "user.number,dept.id,company.id,creditvalue",
                null, "user.number");
        assertEquals(2, files.size());
        assertEquals("U1", files.get(0).getString("user.number"));
        assertEquals(dept, files.get(0).getLong("dept.id"));
        assertEquals(company, files.get(0).getLong("company.id"));
        assertEquals(80, files.get(0).getInt("creditvalue"));
        // Exactly one log is voided (status D), which is the seeded one.
        assertEquals(1, QueryServiceHelper.query("task_creditmodifylog", "id", new QFilter[]{new QFilter("status", "=", "D")}).size());
        // Two logs with modifysource 0 are written, one for each rebuilt file.
        assertEquals(2, QueryServiceHelper.query("task_creditmodifylog", "id", new QFilter[]{new QFilter("modifysource", "=", "0")}).size());
    }

    @Test
    void initializationAsksThreeTimesWhenFilesExistAndANoStartsOver() {
        // A "no" on the third prompt restarts the chain, so the final two yeses leave a
        // confirmation open and the old file still present.
        Host.View view = initialize(true, true, false, true, true);
        assertNotNull(view.confirm);
        assertTrue(QueryServiceHelper.exists("task_creditfiles", new QFilter[]{new QFilter("id", "=", oldFile)}));
        // The pending third yes is what actually runs the rebuild and removes the old file.
        Host.answer(view, true);
        assertTrue(!QueryServiceHelper.exists("task_creditfiles", new QFilter[]{new QFilter("id", "=", oldFile)}));

        // With no files stored, the rebuild needs only one confirmation: initialize(true) leaves
        // nothing pending and produces two files.
        DB.update("DELETE FROM t_tk_creditfiles", new Object[0]);
        view = initialize(true);
        assertNull(view.confirm);
        assertEquals(2, QueryServiceHelper.query("task_creditfiles", "id", null).size());
    }

    @Test
    void initializationIsRefusedWithoutPermissionAndWithoutDefaultLevel() {
        // Opened without any grant, so the operation is refused and invoke returns null.
        Host.View view = Host.open(LIST);
        assertNull(Host.invoke(view, "donothing_initialization"));
        assertEquals("error: 无“信用档案列表”的“初始化”权限，请联系管理员。", view.last());

        // With no default level, the rebuild stops with a tip and the old file stays.
        DB.update("UPDATE t_tk_creditlevel SET fdefaultlevel = FALSE", new Object[0]);
        view = initialize(true, true, true);
        assertEquals("tip: 请先在信用等级中配置默认等级。", view.last());
        assertTrue(QueryServiceHelper.exists("task_creditfiles", new QFilter[]{new QFilter("id", "=", oldFile)}));
    }

    @Test
    void aFailingRebuildRollsBackTheLogsAndTheFiles() {
        // The constraint rejects the rebuilt 80-point rows. The old file survives and no log
        // becomes status D, which shows that voiding the logs is undone together with the file
        // rebuild.
        DB.update("ALTER TABLE t_tk_creditfiles ADD CONSTRAINT low_scores CHECK (fcreditvalue < 60)", new Object[0]);
        Host.View view = initialize(true, true, true);
        assertEquals("confirm: 信用档案初始化异常，请重试或联系管理员。", view.last());
        assertTrue(QueryServiceHelper.exists("task_creditfiles", new QFilter[]{new QFilter("id", "=", oldFile)}));
        assertTrue(!QueryServiceHelper.exists("task_creditmodifylog", new QFilter[]{new QFilter("status", "=", "D")}));
    }

    @Test
    void theChangeLogListOpensForTheSelectedUsersAndForALinkedFile() {
        // No grant here, so both the change-log operation and the export are refused with their
        // own messages.
        Host.View view = Host.open(LIST);
        assertNull(Host.invoke(view, "donothing_changeloglist"));
        assertEquals("error: 无“信用档案列表”的“变更记录”权限，请联系管理员。", view.last());
        assertNull(Host.invoke(view, "exportlistbyselectfields"));
        assertEquals("error: 无“信用档案列表”的“引出”权限，请联系管理员。", view.last());

        // This grant makes the change-log operation reach its selection check.
        PermissionServiceHelper.grant(7L, LIST, "1FJ194L33FM6");
        Host.invoke(view, "donothing_changeloglist");
        assertEquals("tip: 请先选择要查看变更记录的用户。", view.last());
        // Row 0 is U1, the only user with a file before any rebuild.
        Host.selectRows(view, "billlistap", 0);
        Host.invoke(view, "donothing_changeloglist");
        ListShowParameter shown = (ListShowParameter) view.child().parameter;
        assertEquals("task_creditmodifylog", shown.getBillFormId());
        // The button passes user numbers as a list, and the Creditfiles parameter marks this entry
        // point.
        assertEquals(Collections.singletonList("U1"), shown.getCustomParam("usernumber"));
        assertEquals("creditfileslist_btn", shown.getCustomParam("Creditfiles"));
        // The child view records a refusal of its own, so only the parameters handed to it are
        // checked.
        assertNotNull(view.child().refusal);

        // A link click passes a single user number string, modify types 2 and 4, sources 2, 3 and
        // 4, and the department id, instead of a list of users.
        Host.clickLink(view, "billlistap", "unqualifiedtotalnum", 0);
        shown = (ListShowParameter) view.child().parameter;
        assertEquals("U1", shown.getCustomParam("usernumber"));
        assertEquals(Arrays.asList("2", "4"), shown.getCustomParam("modifytype"));
        assertEquals(Arrays.asList("2", "3", "4"), shown.getCustomParam("modifysource"));
        assertEquals(dept, shown.getCustomParam("dept"));
    }
}
