/*
 * Exercises the add-score rule dialog, which is opened as a child of the common-rule list. The
 * dialog loads the per-bill score limit and every common rule and lets rows be edited. A nested
 * dialog sets either fixed points or a level range. Saving replaces the stored rules and refreshes
 * the list. setUp seeds two levels, one score limit of 2 per bill, an enabled six-month rule that
 * adds 3 points, and a disabled three-month rule that raises from B to A.
 */
package kd.fi.fircm.formplugin.creditchangerule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.Seed;

class CreditAddScoreRuleFormPluginTest {
    private long good;
    private long best;
    /**
     * The parent list, kept so tests can check that it refreshes after a save.
     */
    private Host.View list;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        best = Seed.level("A", "优", 80, 100, false, 90);
        good = Seed.level("B", "良", 0, 80, true, 60);
        Seed.save(Seed.object("task_creditscorelimit", "addscoreper", 2, "status", "C", "enable", "1"));
        Seed.save(Seed.object("task_credit_commonrule", "correctmonth", 6, "approvenum", 10, "addscore", 3, "enable", "1", "status", "C"));
        Seed.save(Seed.object("task_credit_commonrule", "correctmonth", 3, "approvenum", 20, "flag", true, "levelstart", good,
                "levelend", best, "enable", "0", "status", "C"));
    }

    /**
     * The dialog is shown from the list so that it has a parent list to refresh.
     */
    private Host.View open() {
        list = Host.open("task_credit_commrulelist");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fircm_creditaddscorerule");
        list.showForm(parameter);
        return list.child();
    }

    @Test
    void rulesAreLoadedEditedInTheDialogAndSavedInPlaceOfTheOldOnes() {
        Host.View view = open();
        // Rows load ordered by months: row 0 is the three-month level-range rule ("良 加分至 优", raise
        // 良 to 优) and row 1 the six-month rule ("加 3 分", add 3 points).
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) view.getModel().getValue("addscoreper")));
        assertEquals("良 加分至 优", view.getModel().getValue("addscorestr", 0));
        assertEquals("加 3 分", view.getModel().getValue("addscorestr", 1));

        // New row index 2: 12 months and 30 approvals. Clicking its score cell opens "信用加分设置"
        // (credit add-score settings), where 5 points becomes "加 5 分".
        int row = Host.addRow(view, "entryentity");
        Host.setValue(view, "correctmonth", 12, row);
        Host.setValue(view, "approvenum", 30, row);
        Host.click(view, "addscorestr", row);
        Host.View dialog = view.child();
        assertEquals("信用加分设置", dialog.title);
        Host.setValue(dialog, "addscore", 5);
        Host.click(dialog, "btnok");
        assertEquals("加 5 分", view.getModel().getValue("addscorestr", row));

        // After the save there are three rules, with the 12-month one last at 5 points, and the
        // single score-limit row now holds 4, so the limit is updated, not duplicated.
        Host.setValue(view, "addscoreper", 4);
        assertNotNull(Host.invoke(view, "donothing_save"));
        assertEquals("success: 保存成功。", view.last());
        DynamicObjectCollection rules = QueryServiceHelper.query("task_credit_commonrule", "correctmonth,addscore,flag",
                null, "correctmonth");
        assertEquals(3, rules.size());
        assertEquals(5, rules.get(2).getInt("addscore"));
        assertEquals(1, QueryServiceHelper.query("task_creditscorelimit", "id", null).size());
        assertEquals(4, QueryServiceHelper.queryOne("task_creditscorelimit", "addscoreper", null).getInt("addscoreper"));
        assertEquals(3, list.rows("billlistap").size());
    }

    @Test
    void aFailingSaveKeepsTheStoredRules() {
        // The constraint rejects 12 months, so the save throws and both stored rules remain; the
        // old rules are not lost when the new ones fail.
        DB.update("ALTER TABLE t_tk_credit_commonrule ADD CONSTRAINT short_months CHECK (fcorrectmonth < 12)", new Object[0]);
        Host.View view = open();
        Host.setValue(view, "correctmonth", 12, 0);
        assertThrows(IllegalStateException.class, () -> Host.invoke(view, "donothing_save"));
        assertEquals(2, QueryServiceHelper.query("task_credit_commonrule", "id", null).size());
    }

    @Test
    void aRepeatedMonthsAndApprovalsPairIsRolledBack() {
        Host.View view = open();
        // Row 0 becomes 6 months with 20 approvals, which is not yet a duplicate. Setting 10
        // approvals then matches row 1 (6, 10), so the tip names row 2 (rows count from 1) and
        // approvenum falls back to 20.
        Host.setValue(view, "correctmonth", 6, 0);
        Host.setValue(view, "approvenum", 10, 0);
        assertEquals("tip: 第2行已存在相同的连续无差错月数、周期内最少审核通过单数。", view.last());
        assertEquals(20, view.getModel().getValue("approvenum", 0));
    }

    @Test
    void saveRefusesABadPerBillScoreAndIncompleteRows() {
        Host.View view = open();
        // 101 lies outside [0, 100], so the save is refused and returns null.
        Host.setValue(view, "addscoreper", 101);
        assertNull(Host.invoke(view, "donothing_save"));
        assertEquals("tip: 每单新增分数的范围为[0, 100]。", view.last());
        Host.setValue(view, "addscoreper", 1);
        // The empty third row reports all three missing fields in one tip, and nothing is stored.
        Host.addRow(view, "entryentity");
        assertNull(Host.invoke(view, "donothing_save"));
        assertEquals("tip: 第3行连续无差错月数的值不允许为空。第3行周期内最少审核通过单数的值不允许为空。第3行加分不允许为空。", view.last());
        assertEquals(2, QueryServiceHelper.query("task_credit_commonrule", "id", null).size());
    }

    @Test
    void theLevelRangeDialogNeedsBothLevels() {
        Host.View view = open();
        Host.click(view, "addscorestr", 1);
        Host.View dialog = view.child();
        // checkbox_add2 switches row 1 to a level range. OK with only levelend set is refused.
        // Once levelstart is set, the F7 lookup lists B first, and OK writes "良 加分至 优" and sets
        // flag.
        Host.setValue(dialog, "checkbox_add2", true);
        Host.setValue(dialog, "levelend", best);
        Host.click(dialog, "btnok");
        assertEquals("tip: 信用等级不允许为空。", dialog.last());
        Host.setValue(dialog, "levelstart", good);
        assertEquals(good, Host.f7(dialog, "levelstart").get(0).getLong("id"));
        Host.click(dialog, "btnok");
        assertEquals("良 加分至 优", view.getModel().getValue("addscorestr", 1));
        assertEquals(true, view.getModel().getValue("flag", 1));
    }

    @Test
    void selectedRulesAreEnabledAndDisabled() {
        Host.View view = open();
        // Enable needs a selection. Row 1 is the enabled six-month rule, so enabling it only gets
        // the "already enabled" tip.
        Host.invoke(view, "donothing_enable");
        assertEquals("tip: 请选择要执行的数据。", view.last());
        Host.selectRows(view, "entryentity", 1);
        Host.invoke(view, "donothing_enable");
        assertEquals("tip: 数据已为启用状态。", view.last());
        // Disabling rows 0 and 1 is stored at once, and both rules end up with enable 0.
        Host.selectRows(view, "entryentity", 0, 1);
        Host.invoke(view, "donothing_disable");
        assertEquals("success: 禁用成功。", view.last());
        assertEquals(2, QueryServiceHelper.query("task_credit_commonrule", "id", new QFilter[]{new QFilter("enable", "=", "0")}).size());
    }
}
