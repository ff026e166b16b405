/*
 * Drives the credit level list form through Host and checks what it shows and stores. Each test
 * starts from a reset host, a login and two seeded levels: A, spanning 60 to 100, on row 0, and B,
 * spanning 0 to 60, on row 1. The tests cover the refusal when the form is opened directly,
 * editing and saving while the score range grows, checks made as fields are typed, checks made at
 * save time, deletion of a referenced level, and the bounds of the range dialog.
 */
package kd.fi.fircm.formplugin.creditlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.Seed;

class CreditLevelListPluginTest {
    /**
     * Primary keys of the two seeded levels: top is renamed in the save test, and low is tied to a
     * credit file or to a reference.
     */
    private long top;
    private long low;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        top = Seed.level("A", "优", 60, 100, false, 80);
        low = Seed.level("B", "良", 0, 60, true, 30);
    }

    @Test
    void openingIsRefusedByTheLicenceCheck() {
        // The form is opened directly rather than through Seed.behindGate, so it is expected to
        // carry a refusal, and that refusal text is expected as the last message shown.
        Host.View view = Host.open("fircm_creditlevel");
        assertNotNull(view.refusal);
        assertEquals("message: " + view.refusal, view.last());
    }

    @Test
    void levelsAreEditedAndSavedUnderTheirIdsAndTheCreditFilesFollow() {
        long org = Seed.org("C01", null);
        long user = Seed.user("U1", true, org, null);
        Seed.creditFile(user, org, org, low, 150);
        // A deduction rule that points at the top level and names it by its current name, 优; the
        // save below is expected to rewrite this text after the rename.
        Seed.save(Seed.object("fircm_subscorerule", "number", "R1", "sublevel", top, "flag", true, "subscorestr", "减分至 优", "status", "C"));

        Host.View view = Seed.behindGate("fircm_creditlevel");
        IDataModel model = view.getModel();
        assertEquals("A", model.getValue("number", 0));
        // The page cache holds the top of the range as the string "100", not as a number.
        assertEquals("100", view.getPageCache().get("maxval"));

        // The range grows to 0..200 in the dialog, and a new top level fills it.
        Host.invoke(view, "donothing_scorerange");
        // The range dialog is a child view. Its maxval starts at the cached 100 as a number, and
        // after OK the parent's cache holds "200".
        Host.View dialog = view.child();
        assertEquals(100, dialog.getModel().getValue("maxval"));
        Host.setValue(dialog, "maxval", 200);
        Host.click(dialog, "btnok");
        assertEquals("200", view.getPageCache().get("maxval"));
        // Row 2 becomes level S, covering 100 to 200, and row 0 (A) is renamed to 卓越 before the
        // save.
        int row = Host.addRow(view, "creditlist");
        Host.setValue(view, "number", "S", row);
        Host.setValue(view, "name", "极好", row);
        Host.setValue(view, "maxvalue", 200, row);
        Host.setValue(view, "minvalue", 100, row);
        Host.setValue(view, "name", "卓越", 0);

        // Save first asks the user to confirm the changed score range, and the save only goes
        // ahead after a yes.
        Host.invoke(view, "donothing_save");
        assertTrue(view.confirm.contains("信用分数范围将改变"));
        Host.answer(view, true);

        assertEquals("success: 保存成功。", view.last());
        // After the save, A keeps its id under the new name and three levels exist. The credit
        // file scored 150 moves from B (0 to 60) to S, because 150 falls in 100..200. A score
        // limit record is also expected, and the rule text now carries the new name.
        assertEquals("卓越", BusinessDataServiceHelper.loadSingle(top, "task_creditlevel").getString("name"));
        assertEquals(3, QueryServiceHelper.query("task_creditlevel", "id", null).size());
        DynamicObject file = QueryServiceHelper.queryOne("task_creditfiles", "creditlevel.number", null);
        assertEquals("S", file.getString("creditlevel.number"));
        assertTrue(QueryServiceHelper.exists("task_creditscorelimit", null));
        assertEquals("减分至 卓越", QueryServiceHelper.queryOne("fircm_subscorerule", "subscorestr", null).getString("subscorestr"));
        // Nothing is left unsaved, so close is expected to go through at once, unlike the delete
        // test, where it asks first.
        view.close();
        assertTrue(view.closed);
    }

    @Test
    void editsOfNumberBoundsAndDefaultsAreCheckedAsTheyAreTyped() {
        Host.View view = Seed.behindGate("fircm_creditlevel");
        // Row 1 already holds B, so typing A there repeats row 0's code. The tip is shown, and the
        // cell is expected to be empty afterwards rather than to keep A.
        Host.setValue(view, "number", "A", 1);
        assertEquals("tip: 信用等级编码不允许重复。", view.last());
        assertNull(view.getModel().getValue("number", 1));

        // A minimum of 100 on row 0 would equal that row's maximum, so the change is refused and
        // 60 comes back.
        Host.setValue(view, "minvalue", 100, 0);
        assertEquals("tip: 分数下限应小于分数上限。", view.last());
        assertEquals(60, view.getModel().getValue("minvalue", 0));

        // Marking row 0 as the default is expected to clear the flag on row 1, which leaves
        // exactly one default.
        Host.setValue(view, "defaultlevel", true, 0);
        assertEquals(false, view.getModel().getValue("defaultlevel", 1));

        // Defaults out of range are refused and replaced. 20 on row 0 (60..100) is expected to
        // become 100, and 60 on row 1 (0..60) to become 59, so row 1's own upper bound is not
        // accepted as its default.
        Host.setValue(view, "defaultvalue", 20, 0);
        assertEquals("tip: 默认分数不能超出该等级的分数范围", view.last());
        // compareTo is used so that the check ignores the scale of the BigDecimal.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) view.getModel().getValue("defaultvalue", 0)));
        Host.setValue(view, "defaultvalue", 60, 1);
        assertEquals(0, new BigDecimal(59).compareTo((BigDecimal) view.getModel().getValue("defaultvalue", 1)));
    }

    @Test
    void saveRefusesEmptyCodesOverlapsGapsAndAMissingDefault() {
        Host.View view = Seed.behindGate("fircm_creditlevel");
        // Adds a third row with no code and no name; its index 2 is reported to the user as row 3.
        int row = Host.addRow(view, "creditlist");
        Host.invoke(view, "donothing_save");
        assertEquals("tip: 请填写第3行信用等级编码、信用等级名称。", view.last());

        // C, spanning 10 to 50, overlaps B's 0 to 60, so the overlap check refuses the save.
        Host.setValue(view, "number", "C", row);
        Host.setValue(view, "name", "差", row);
        Host.setValue(view, "maxvalue", 50, row);
        Host.setValue(view, "minvalue", 10, row);
        Host.invoke(view, "donothing_save");
        assertEquals("tip: 各信用等级的分数范围不能重叠。", view.last());

        // With C removed, raising B's minimum to 10 leaves 0..10 uncovered inside [0,100].
        view.getModel().deleteEntryRows("creditlist", new int[]{row});
        Host.setValue(view, "minvalue", 10, 1);
        Host.invoke(view, "donothing_save");
        assertEquals("tip: 当前信用分数范围是[0,100]，各信用等级的分数范围必须连续。", view.last());

        // The gap is closed, but B's default flag is cleared, which leaves no default level; this
        // refusal comes before any confirmation is asked.
        Host.setValue(view, "minvalue", 0, 1);
        Host.setValue(view, "defaultlevel", false, 1);
        Host.invoke(view, "donothing_save");
        assertEquals("tip: 请指定一个默认等级。", view.last());
        assertNull(view.confirm);
    }

    @Test
    void aReferencedLevelIsNotDeletedAnUnreferencedOneAfterConfirm() {
        // A waiting-time record refers to B, the level on row 1.
        Seed.save(Seed.object("task_creditappwaittime", "creditlevel", low));
        Host.View view = Seed.behindGate("fircm_creditlevel");
        Host.selectRows(view, "creditlist", 1);
        Host.invoke(view, "donothing_deleteline");
        assertEquals("tip: 该信用等级已被引用，不允许删除。", view.last());

        // A is not referenced, so deleting it asks first, and after a yes B moves up to row 0.
        Host.selectRows(view, "creditlist", 0);
        Host.invoke(view, "donothing_deleteline");
        Host.answer(view, true);
        assertEquals(1, view.getModel().getEntryRowCount("creditlist"));
        assertEquals("B", view.getModel().getValue("number", 0));

        // The deletion is unsaved, so close waits for a confirmation and the view only closes
        // after the yes.
        view.close();
        assertFalse(view.closed);
        Host.answer(view, true);
        assertTrue(view.closed);
    }

    @Test
    void theRangeDialogRefusesBoundsOutsideZeroToTenThousandAndAnEmptyRange() {
        Host.View view = Seed.behindGate("fircm_creditlevel");
        Host.invoke(view, "donothing_scorerange");
        Host.View dialog = view.child();
        // 10001 exceeds the 0..10000 bound. 0 is within that bound but is not above the minimum,
        // which gives the second tip.
        Host.setValue(dialog, "maxval", 10001);
        Host.click(dialog, "btnok");
        assertEquals("tip: 自定义信用分数范围为0到10000，请重新设置。", dialog.last());
        Host.setValue(dialog, "maxval", 0);
        Host.click(dialog, "btnok");
        assertEquals("tip: 最小值应小于最大值。", dialog.last());
        // Both refusals keep the dialog open and leave the parent's cached maximum unchanged.
        assertFalse(dialog.closed);
        assertEquals("100", view.getPageCache().get("maxval"));
    }
}
