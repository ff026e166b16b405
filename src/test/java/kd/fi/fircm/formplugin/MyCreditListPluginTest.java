/*
 * Exercises the "my credit log" list. It shows only the logged-in user's logs that are not voided,
 * drives the appeal and appeal-record operations with their refusals, and holds the filter panel
 * to the user's own logs. setUp logs in U1 and seeds four logs: an appealable one, an
 * initialization one, a voided one (status D) and one belonging to U2. Rows are listed newest
 * first, so initLog (time 2000) sits at index 0 and auditLog (time 1000) at index 1.
 */
package kd.fi.fircm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.fi.fircm.Seed;

class MyCreditListPluginTest {
    private long user;
    private long auditLog;
    private long initLog;

    @BeforeEach
    void setUp() {
        Host.reset();
        long org = Seed.org("C01", null);
        user = Seed.user("U1", true, org, null);
        long other = Seed.user("U2", true, org, null);
        Host.login(user, "U1", org);
        // Judging by the filters used below, the second argument is the modify type and the third
        // the modify source; source 2 is one of the appealable sources.
        auditLog = Seed.log(user, "2", "2", new Date(1000L));
        // Source 0 is not appealable, which is why selecting row 0 gets the source tip.
        initLog = Seed.log(user, "", "0", new Date(2000L));
        // Voided, so it never appears in the list.
        Seed.save(Seed.object("task_creditmodifylog", "raiser", user, "status", "D"));
        Seed.log(other, "2", "2", new Date());
    }

    /**
     * Turns filter columns into their field names so lists of columns can be compared.
     */
    private static List<String> fields(List<FilterColumn> columns) {
        return columns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    @Test
    void theUserSeesOwnLiveLogsAndAppealsOne() {
        Host.View view = Host.open("fircm_mycreditlog");
        // Two rows: the voided log and U2's log are excluded.
        assertEquals(2, view.rows("billlistap").size());
        assertEquals(auditLog, view.rows("billlistap").get(1).getLong("id"));

        Host.selectRows(view, "billlistap", 1);
        Host.invoke(view, "allege");
        BillShowParameter appeal = (BillShowParameter) view.child().parameter;
        assertEquals("fircm_creditappeal", appeal.getFormId());
        assertEquals(OperationStatus.ADDNEW, appeal.getStatus());
        // The log id reaches the new appeal as a string.
        assertEquals(String.valueOf(auditLog), appeal.getCustomParam("creditLogId"));

        // An appeal in status B for this log is what the appeal-record list then shows as its
        // single row.
        Seed.save(Seed.object("fircm_creditappeal", "creditmodifylogid", auditLog, "billstatus", "B"));
        Host.invoke(view, "allegerecord");
        assertEquals(1, view.child().rows("billlistap").size());
    }

    @Test
    void theFilterPanelKeepsTheUserAndASearchStaysWithinTheUsersLogs() {
        Host.View view = Host.open("fircm_mycreditlog");
        // The scheme filter omits the department, and the fast filter offers only modifydate and
        // billno, with billno captioned "单据编号" (document number).
        assertFalse(fields(view.columns("scheme")).contains("dept.name"));
        assertEquals(java.util.Arrays.asList("modifydate", "billno"), fields(view.columns("fast")));
        assertEquals("单据编号", view.columns("fast").get(1).getCaption().getLocaleValue());

        // Sources 0 or 2 together with an empty type match only initLog, because auditLog has type
        // "2".
        Host.search(view, "filtercontainerap", Collections.singletonList(new QFilter("modifysource", "in", new String[]{"0", "2"})),
                Collections.singletonList(new QFilter("modifytype", "=", "")));
        assertEquals(1, view.rows("billlistap").size());
        assertEquals(initLog, view.rows("billlistap").get(0).getLong("id"));

        // A second log with empty type and source 2 matches the active search, so a refresh shows
        // two rows.
        Seed.log(user, "", "2", new Date());
        Host.invoke(view, "refresh");
        assertEquals(2, view.rows("billlistap").size());
        // The second search replaces the first; combined they would match nothing. Source 2 then
        // matches auditLog and the new log, and U2's source-2 log stays hidden.
        Host.search(view, "filtercontainerap", Collections.singletonList(new QFilter("modifysource", "=", "0")), Collections.emptyList());
        Host.search(view, "filtercontainerap", Collections.singletonList(new QFilter("modifysource", "=", "2")), Collections.emptyList());
        assertEquals(2, view.rows("billlistap").size());
    }

    @Test
    void anAppealNeedsOneLiveLogFromAnAppealableSourceWithNoOpenAppeal() {
        Host.View view = Host.open("fircm_mycreditlog");
        Host.invoke(view, "allege");
        // The checks run in this order: no selection, more than one row, non-appealable source.
        assertEquals("tip: 请选择要执行的数据。", view.last());
        Host.selectRows(view, "billlistap", 0, 1);
        Host.invoke(view, "allege");
        assertEquals("tip: 请选择一条数据。", view.last());
        Host.selectRows(view, "billlistap", 0);
        Host.invoke(view, "allege");
        assertEquals("tip: 只能对变更来源为审核、影像超期、共享质检任务、信用申诉的信用变更日志进行申诉。", view.last());

        // An appeal in status C counts as already raised for auditLog.
        Seed.save(Seed.object("fircm_creditappeal", "creditmodifylogid", auditLog, "billstatus", "C"));
        Host.selectRows(view, "billlistap", 1);
        Host.invoke(view, "allege");
        assertEquals("tip: 关联信用变更日志已发起信用申诉，请查看申诉记录。", view.last());

        // Every log becomes voided while the status C appeal still exists, yet the voided message
        // wins, so the voided check runs before the open-appeal check.
        DB.update("UPDATE t_tk_creditmodifylog SET fstatus = 'D'", new Object[0]);
        Host.invoke(view, "allege");
        assertEquals("tip: 用户信用档案已重新初始化，该信用变更日志已作废，无法申诉。", view.last());
        // None of the refused attempts opened a child form.
        assertTrue(view.children.isEmpty());
    }
}
