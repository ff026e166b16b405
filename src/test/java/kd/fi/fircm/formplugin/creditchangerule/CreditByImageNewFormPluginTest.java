/*
 * Exercises the image-overdue deduction rules dialog, which is opened as a child of its list. Rows
 * are loaded ordered by days. Row edits are checked on the row that changed: a repeated day count
 * is reset to 0, and a score below that of a shorter wait is reset. Saving replaces the stored
 * rules and refreshes the list. setUp seeds two enabled rules, 7 days costing 4 points and 3 days
 * costing 1 point.
 */
package kd.fi.fircm.formplugin.creditchangerule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.Seed;

class CreditByImageNewFormPluginTest {
    /**
     * The parent list, kept so tests can check that it refreshes after a save.
     */
    private Host.View list;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        Seed.save(Seed.object("task_creditbyimagenew", "outdatenum", 7, "subscore", 4, "enable", "1", "status", "C"));
        Seed.save(Seed.object("task_creditbyimagenew", "outdatenum", 3, "subscore", 1, "enable", "1", "status", "C"));
    }

    private Host.View open() {
        list = Host.open("task_creditbyimagenew_l");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fircm_creditbyimagenew");
        list.showForm(parameter);
        return list.child();
    }

    @Test
    void rulesAreLoadedByDaysAndSavedInPlaceOfTheOldOnes() {
        Host.View view = open();
        // Opening the dialog shows no message.
        assertEquals(Collections.emptyList(), view.shown);
        // The 3-day rule comes first even though it was seeded second.
        assertEquals(3, view.getModel().getValue("outdatenum", 0));
        int row = Host.addRow(view, "entryentity");
        // 5 days at 2 points lies between 3 days at 1 and 7 days at 4, so the row is accepted and
        // saved in the middle.
        Host.setValue(view, "outdatenum", 5, row);
        Host.setValue(view, "subscore", 2, row);
        Host.setValue(view, "enable", "1", row);
        assertNotNull(Host.invoke(view, "donothing_save"));
        assertEquals("success: 保存成功。", view.last());
        DynamicObjectCollection rules = QueryServiceHelper.query("task_creditbyimagenew", "outdatenum,subscore", null, "outdatenum");
        assertEquals(3, rules.size());
        assertEquals(5, rules.get(1).getInt("outdatenum"));
        assertEquals(3, list.rows("billlistap").size());
    }

    @Test
    void aRepeatedDayCountIsRolledBackAndBlocksTheSave() {
        Host.View view = open();
        int row = Host.addRow(view, "entryentity");
        // 7 days already exists at row 2 (index 1), so the new row's value is reset to 0, and a
        // save afterwards is refused.
        Host.setValue(view, "outdatenum", 7, row);
        assertEquals("tip: 第2行已存在相同的影像未上传天数。", view.last());
        assertEquals(0, view.getModel().getValue("outdatenum", row));
        assertNull(Host.invoke(view, "donothing_save"));
    }

    @Test
    void aValueSetOnAnotherRowIsCheckedOnThatRow() {
        Host.View view = open();
        // After an edit on row 0, the model changes row 1 to 4 days. The check runs against row 1:
        // 4 days at 4 points is still above 3 days at 1 point, so no tip appears and row 0 keeps
        // 3.
        Host.setValue(view, "enable", "0", 0);
        view.getModel().setValue("outdatenum", 4, 1);
        assertEquals(Collections.emptyList(), view.shown);
        assertEquals(3, view.getModel().getValue("outdatenum", 0));
    }

    @Test
    void aFailingSaveKeepsTheStoredRules() {
        DB.update("ALTER TABLE t_tk_creditbyimagenew ADD CONSTRAINT short_waits CHECK (foutdatenum < 30)", new Object[0]);
        Host.View view = open();
        // The constraint rejects 30 days, so the save throws and both stored rules remain.
        Host.setValue(view, "outdatenum", 30, 1);
        assertThrows(IllegalStateException.class, () -> Host.invoke(view, "donothing_save"));
        assertEquals(2, QueryServiceHelper.query("task_creditbyimagenew", "id", null).size());
    }

    @Test
    void scoresMustGrowWithTheDays() {
        Host.View view = open();
        int row = Host.addRow(view, "entryentity");
        // 5 days at 6 points would cost more than 7 days at 4, so the tip appears and the score
        // resets to 0.
        Host.setValue(view, "outdatenum", 5, row);
        Host.setValue(view, "subscore", 6, row);
        assertEquals("tip: 影像未上传天数越大，设置的减分值应越大。", view.last());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("subscore", row)));
        // A row with days and no score yet does not bound the score of the row before it.
        Host.setValue(view, "outdatenum", 10, row);
        // Row 1 (7 days) going to 5 points is now bounded only by row 0's 1 point, so it stays 5.
        Host.setValue(view, "subscore", 5, 1);
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) view.getModel().getValue("subscore", 1)));
    }

    @Test
    void saveRefusesEmptyDaysAndScoresAndScoresAboveTheMax() {
        Host.View view = open();
        Host.addRow(view, "entryentity");
        // Row 2 at 101 points and an empty row 3 are reported together in one tip.
        Host.setValue(view, "subscore", 101, 1);
        assertNull(Host.invoke(view, "donothing_save"));
        assertEquals("tip: 第2行减分值的范围为[0, 100]。第3行影像未上传天数不允许为空。第3行减分不允许为空。", view.last());
    }

    @Test
    void selectedRulesAreDisabledAndSaved() {
        Host.View view = open();
        // Row 0 is the 3-day rule; disabling it is stored without a separate save.
        Host.selectRows(view, "entryentity", 0);
        Host.invoke(view, "donothing_disable");
        assertEquals("success: 禁用成功。", view.last());
        assertEquals("0", QueryServiceHelper.queryOne("task_creditbyimagenew", "enable", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("outdatenum", "=", 3)}).getString("enable"));
    }
}
